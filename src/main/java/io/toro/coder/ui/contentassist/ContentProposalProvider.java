package io.toro.coder.ui.contentassist;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

/**
 * Gives the content proposals for the target of a content assist.
 */
public interface ContentProposalProvider
{
	/**
	 * Gives the proposals to proposalListener
	 *
	 * @param control the control the content assist is on
	 * @param selection its selection
	 * @param target the element the proposals apply to, may be null
	 */
	void getProposals(Control control, ISelection selection, Object target, ContentProposalListener proposalListener);
}
