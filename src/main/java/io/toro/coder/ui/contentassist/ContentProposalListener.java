package io.toro.coder.ui.contentassist;

import java.util.List;

/**
 * Receives the proposals of a {@link ContentProposalProvider}; may be called more than once, from any thread.
 */
@FunctionalInterface
public interface ContentProposalListener
{
	/**
	 * The popup copies the list and drops null entries. Null or empty lists are ignored.
	 */
	void accept(List<? extends ContentProposal> proposals);
}
