/*
 * Offers the three try-block variants as content-assist proposals, each carrying the block step
 * type that the proposal applies once chosen. getProposals ignores the control, selection and
 * target and hands one fixed list to the listener in a single call, so every request yields the
 * same three entries at the priority given to the constructor.
 */
package io.toro.coder.gloop.ui.serviceviewer.contentassist.block;

import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;
import io.toro.gloop.service.step.block.BlockStepType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

public class BlockStepContentProposalProvider
								implements ContentProposalProvider {
	/**
	 * Passed unchanged to every proposal this provider builds; how it ranks entries is up to the
	 * proposal base class.
	 */
	private int priority;

	public BlockStepContentProposalProvider(int priority) {
		this.priority = priority;
	}

	@Override
	public void getProposals(
			Control control,
			ISelection selection,
			Object target,
			ContentProposalListener proposalListener) {
		List<ContentProposal> proposals = new ArrayList<>();

		// The third argument becomes both the key and the sort key of the proposal, so short
		// tokens such as "tc" let the entry match by abbreviation.
		proposals.add(new BlockStepTypeContentProposal("Block try/catch", "Creates a try/catch block", "block try catch tc", "stepTemplate", priority, BlockStepType.TRY_CATCH));
		proposals.add(new BlockStepTypeContentProposal("Block try/finally", "Creates a try/finally block", "block try finally tf", "stepTemplate", priority, BlockStepType.TRY_FINALLY));
		proposals.add(new BlockStepTypeContentProposal("Block try/catch/finally", "Creates a try/catch/finally block", "block try catch finally tcf", "stepTemplate", priority, BlockStepType.TRY_CATCH_FINALLY));

		proposalListener.accept(proposals);
	}

}
