package io.toro.coder.ui.contentassist.template;

import io.toro.coder.ui.contentassist.ContentAssistAdapter;
import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentAssistListener;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;

import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;

/**
 * Drives the {@link TemplateProposal}s applied through a content assist adapter: opens a popup of the choices of each
 * field the template asks for, gives it the choice made, and selects what it made once it is done or the user gives
 * up.
 */
public class ContentAssistTemplateAdapter implements ContentAssistListener
{
	private final ContentAssistAdapter adapter;
	private final Set<ContentProposalProvider> proposalProviders;
	/**
	 * The template being filled in, null when none is. A newly applied template replaces it
	 * without finishing it.
	 */
	private TemplateProposal template;

	/**
	 * @param proposalProviders the providers of adapter, given to the templates
	 */
	public ContentAssistTemplateAdapter(ContentAssistAdapter adapter, Set<ContentProposalProvider> proposalProviders)
	{
		this.adapter = Objects.requireNonNull(adapter, "null adapter"); //$NON-NLS-1$
		this.proposalProviders = proposalProviders;
	}

	@Override
	public void proposalApplied(ContentAssistContext context, ContentProposal proposal)
	{
		if (proposal instanceof TemplateProposal templateProposal)
		{
			template = templateProposal;
			next(context, null);
		}
	}

	private void next(ContentAssistContext context, ContentProposal choice)
	{
		// This is read into a local because finish clears the field while the old template is
		// still needed.
		TemplateProposal current = template;
		if (current == null)
		{
			return;
		}
		Set<ContentProposalProvider> providers = current.next(context, proposalProviders, choice);
		if (providers == null || providers.isEmpty())
		{
			finish(context);
			return;
		}
		// Each choice made in the popup feeds the next step. A cancelled popup still finishes,
		// with a new context from the adapter, so the template's selection is applied.
		adapter.showPopup(providers, current.getMessage(), this::next, () -> finish(adapter.createContext(SWT.NONE)));
	}

	private void finish(ContentAssistContext context)
	{
		TemplateProposal finished = template;
		// The field is cleared before the selection is set, so a call to next or finish made
		// during setSelection finds no template and does nothing.
		template = null;
		if (finished != null)
		{
			ISelection selection = finished.getSelection(context);
			// A null or empty selection leaves the viewer's selection as it is.
			if (selection != null && !selection.isEmpty())
			{
				adapter.setSelection(selection);
			}
		}
	}
}
