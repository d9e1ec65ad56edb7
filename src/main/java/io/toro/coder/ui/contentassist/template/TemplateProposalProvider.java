package io.toro.coder.ui.contentassist.template;

import io.toro.coder.ui.contentassist.ContentProposalListener;
import io.toro.coder.ui.contentassist.ContentProposalProvider;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;

/**
 * A provider of template proposals, made anew each time since they keep the state of their steps.
 */
public abstract class TemplateProposalProvider implements ContentProposalProvider
{
	@Override
	public void getProposals(Control control, ISelection selection, Object target,
		ContentProposalListener proposalListener)
	{
		// New templates are made on every request, because each template keeps the state of its
		// steps while they are filled in.
		proposalListener.accept(makeTemplates(control, selection, target));
	}

	/**
	 * @return new template proposals for target
	 */
	protected abstract List<TemplateProposal> makeTemplates(Control control, ISelection selection, Object target);
}
