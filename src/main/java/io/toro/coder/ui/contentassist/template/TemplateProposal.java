package io.toro.coder.ui.contentassist.template;

import io.toro.coder.ui.contentassist.ContentAssistContext;
import io.toro.coder.ui.contentassist.ContentProposal;
import io.toro.coder.ui.contentassist.ContentProposalProvider;

import java.util.Set;

import org.eclipse.jface.viewers.ISelection;

/**
 * A proposal filled in over several steps once applied: after {@link #apply(ContentAssistContext)}, each call of
 * {@link #next} answers the providers of the choices of the next field (shown under {@link #getMessage()}), until it
 * answers none; then {@link #getSelection(ContentAssistContext)} is selected. Driven by a
 * {@link ContentAssistTemplateAdapter}.
 */
public interface TemplateProposal extends ContentProposal
{
	/**
	 * @param proposalProviders the providers of the content assist
	 * @param proposal the choice made for the last field, null on the first call
	 * @return the providers of the choices of the next field, empty when the template is done
	 */
	Set<ContentProposalProvider> next(ContentAssistContext contentAssistContext,
		Set<ContentProposalProvider> proposalProviders, ContentProposal proposal);

	/**
	 * @return the elements to select when the template is done or abandoned, null to keep the selection
	 */
	ISelection getSelection(ContentAssistContext contentAssistContext);

	/**
	 * @return what the user chooses in the next field, null for no message
	 */
	String getMessage();
}
