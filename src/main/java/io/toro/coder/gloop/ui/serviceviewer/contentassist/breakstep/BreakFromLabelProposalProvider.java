/*
 * Lists the labels a given break step may target, as plain proposals. collectValidLabels is seeded
 * with an empty LinkedHashSet, so the labels come back without duplicates and in the order they
 * were collected. Each label becomes one proposal in the "breakFromProposal" category.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.breakstep;

import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.coder.ui.contentassist.DefaultContentProposal;
import io.toro.gloop.service.step.breakstep.BreakStep;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class BreakFromLabelProposalProvider
								implements ContentProposalProvider {
	private final String category = "breakFromProposal";
	private BreakStep step;

	public BreakFromLabelProposalProvider(BreakStep step) {
		this.step = step;
	}

	@Override
	public void getProposals(
			Control control,
			ISelection selection,
			Object target,
			ContentProposalListener proposalListener) {
		List<ContentProposal> proposals = new ArrayList<>();

		List<String> labels = new ArrayList<>(GloopUtil.collectValidLabels(step, new LinkedHashSet<>()));

		for(String label : labels) {
			// Every text argument is the label itself; BreakFromTemplateProposal reads the chosen
			// proposal's key back as the break expression.
			proposals.add(new DefaultContentProposal(label, null, label, label, category));
		}

		proposalListener.accept(proposals);
	}

}
