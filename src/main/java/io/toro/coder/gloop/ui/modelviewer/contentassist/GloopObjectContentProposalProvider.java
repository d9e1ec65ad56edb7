/*
 * Builds the add-object proposals for a model viewer's content assist: one single-object proposal
 * for each object type, then one array proposal for each type. All of them share one category and
 * the priority given to the constructor, and they go to the listener in one call.
 */
package io.toro.coder.gloop.ui.modelviewer.contentassist;

import io.toro.coder.gloop.ui.handlers.AddGloopObjectParameterValues;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

/**
 * Proposes adding a Gloop object of each type, single and array, to the targeted model of a model viewer.
 */
public class GloopObjectContentProposalProvider implements ContentProposalProvider
{
	public static final String CATEGORY = "gloopObject";

	private final int priority;

	public GloopObjectContentProposalProvider(int priority)
	{
		this.priority = priority;
	}

	@Override
	public void getProposals(Control control, ISelection selection, Object target,
		ContentProposalListener proposalListener)
	{
		List<ContentProposal> proposals = new ArrayList<>();
		// Sort keys keep counting from 'a' across both loops, so single proposals sort before
		// arrays; with three types the keys are a, b, c for singles and d, e, f for arrays.
		char sortKey = 'a';
		for (String objectType : AddGloopObjectParameterValues.values.values())
		{
			proposals.add(new AddGloopObjectContentProposal(objectType, String.valueOf(sortKey++), CATEGORY, priority));
		}
		for (String objectType : AddGloopObjectParameterValues.values.values())
		{
			AddGloopObjectContentProposal proposal = new AddGloopObjectContentProposal(objectType,
				String.valueOf(sortKey++), CATEGORY, priority);
			proposal.setArray(true);
			proposals.add(proposal);
		}
		proposalListener.accept(proposals);
	}
}
