package io.toro.coder.ui.contentassist;

import java.util.Objects;

import org.eclipse.swt.graphics.Image;

/**
 * A group of content proposals, shown under its label and image in the popup.
 */
public final class ContentProposalCategory
{
	private final String id;
	private final String label;
	private final Image image;

	/**
	 * @param id what the proposals of the category answer from {@link ContentProposal#getCategory()}
	 */
	public ContentProposalCategory(String id, String label, Image image)
	{
		// Only the id is required. A null label shows the id as the heading, and a null image
		// shows none.
		this.id = Objects.requireNonNull(id, "null id"); //$NON-NLS-1$
		this.label = label;
		this.image = image;
	}

	public String getId()
	{
		return id;
	}

	public String getLabel()
	{
		return label;
	}

	public Image getImage()
	{
		return image;
	}
}
