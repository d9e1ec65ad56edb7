package io.toro.coder.ui.contentassist;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * A content proposal holding its attributes in fields that subclasses may set. A proposal without a label or info
 * computes it the first time it is asked for, with {@link #computeLabel()} and {@link #computeInfo()}. Applying it
 * does nothing: it is a choice for a template proposal, or a subclass does the work.
 */
public class DefaultContentProposal implements ContentProposal
{
	protected StyledString label;
	protected Image image;
	protected String info;
	protected String key;
	protected String category;
	protected int priority;
	protected String sortKey;

	public DefaultContentProposal()
	{
	}

	public DefaultContentProposal(String label, Image image, String info, String key, String category)
	{
		// Priority 0, and the key doubles as the sort key.
		this(label, image, info, key, category, 0, key);
	}

	public DefaultContentProposal(String label, Image image, String info, String key, String category, int priority,
		String sortKey)
	{
		// A null label is left for computeLabel on the first getLabel.
		this.label = label != null ? new StyledString(label) : null;
		this.image = image;
		this.info = info;
		this.key = key;
		this.category = category;
		this.priority = priority;
		this.sortKey = sortKey;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public StyledString getLabel()
	{
		// Computed once, unless computeLabel returns null. The same holds for info, whose default
		// computeInfo returns null and so runs on every getInfo.
		if (label == null)
		{
			label = computeLabel();
		}
		return label;
	}

	@Override
	public Image getImage()
	{
		return image;
	}

	@Override
	public String getInfo()
	{
		if (info == null)
		{
			info = computeInfo();
		}
		return info;
	}

	@Override
	public String getCategory()
	{
		return category;
	}

	@Override
	public int getPriority()
	{
		return priority;
	}

	@Override
	public String getSortKey()
	{
		// Falls back to the key when no sort key was given.
		return sortKey != null ? sortKey : key;
	}

	@Override
	public ISelection apply(ContentAssistContext contentAssistContext)
	{
		return null;
	}

	/**
	 * @return the label of a proposal made without one; by default its key
	 */
	protected StyledString computeLabel()
	{
		return new StyledString(key != null ? key : ""); //$NON-NLS-1$
	}

	/**
	 * @return the info of a proposal made without one; by default none
	 */
	protected String computeInfo()
	{
		return null;
	}

	@Override
	public String toString()
	{
		// May run computeLabel.
		return getLabel().getString();
	}
}
