package io.toro.coder.ui.contentassist;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * A proposal of the content assist popup: shown with its label and image in the group of its category, matched by
 * its key against what the user types, sorted by priority then sort key, and applied when chosen.
 */
public interface ContentProposal
{
	/**
	 * @return the words, in lower case, matched against what the user types
	 */
	String getKey();

	/**
	 * A null label shows as an empty row.
	 */
	StyledString getLabel();

	/**
	 * May be null, for no image.
	 */
	Image getImage();

	/**
	 * @return the Markdown description shown beside the proposals when this one is selected, or null
	 */
	String getInfo();

	/**
	 * @return the id of the {@link ContentProposalCategory} grouping this proposal
	 */
	String getCategory();

	/**
	 * @return the rank of this proposal: lower first
	 */
	int getPriority();

	/**
	 * @return what proposals of the same priority are sorted by
	 */
	String getSortKey();

	/**
	 * Does what the proposal proposes
	 *
	 * @return the elements to select afterwards, or null to keep the selection
	 */
	ISelection apply(ContentAssistContext contentAssistContext);
}
