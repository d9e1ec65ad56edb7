/*
 * Provides a fixed set of step-insertion proposals for content assist, all sharing one category
 * and priority. The list is built once in the constructor and handed to the listener on every
 * request, whatever the control, selection or target.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist;

import io.toro.coder.gloop.ui.serviceviewer.contentassist.concurrent.ConcurrentContentProposal;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class GloopStepContentProposalProvider implements ContentProposalProvider {

	public static final String CATEGORY = "gloopStep";

	private List<ContentProposal> stepProposals = new ArrayList<>();

	/**
	 * The list keeps the order of these adds. "concurrent" appears twice: once as a plain step and
	 * once as a ConcurrentContentProposal right after it.
	 */
	public GloopStepContentProposalProvider(int priority) {
		stepProposals.add(new AddStepContentProposal("map", CATEGORY, priority));
		stepProposals.add(new AddStepContentProposal("fork", CATEGORY, priority));
		stepProposals.add(new AddStepContentProposal("block", CATEGORY, priority));
		stepProposals.add(new AddStepContentProposal("iterate", CATEGORY, priority));
		stepProposals.add(new AddStepContentProposal("while", CATEGORY, priority));
		stepProposals.add(new AddStepContentProposal("break", CATEGORY, priority));
		stepProposals.add(new AddStepContentProposal("gloovy", CATEGORY, priority));
		stepProposals.add(new AddStepContentProposal("concurrent", CATEGORY, priority));
		stepProposals.add(new ConcurrentContentProposal(CATEGORY, priority));
		stepProposals.add(new AddStepContentProposal("random", CATEGORY, priority));
	}

	public void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener) {
		// Every call passes the same list object; no filtering is done per target.
		proposalListener.accept(stepProposals);
	}
}
