package io.toro.coder.ui.contentassist;

/**
 * Told by a {@link ContentAssistAdapter} of the proposals chosen in its popup, once they are applied.
 */
@FunctionalInterface
public interface ContentAssistListener
{
	/**
	 * @param context the context after proposal was applied (selection and target updated)
	 */
	void proposalApplied(ContentAssistContext context, ContentProposal proposal);
}
