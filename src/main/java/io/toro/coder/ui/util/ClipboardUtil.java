package io.toro.coder.ui.util;

import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Puts contents on the system clipboard.
 */
public final class ClipboardUtil
{
	private ClipboardUtil()
	{
	}

	/**
	 * Puts text on the clipboard; nothing for null or empty text
	 */
	public static void copyText(String text)
	{
		if (text == null || text.isEmpty())
		{
			return;
		}
		// Display.getCurrent is the display of the calling thread, so this is meant to be called
		// in the UI thread.
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		try
		{
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		}
		finally
		{
			// Disposed even when setContents throws, since the clipboard holds a system resource.
			clipboard.dispose();
		}
	}

	/**
	 * Puts each content in the format of the transfer at the same index on clipboard; nothing when there are none
	 */
	public static void setContents(Clipboard clipboard, List<?> contents, List<? extends Transfer> transferTypes)
	{
		// Checked before the empty case, so empty contents with leftover transfers still throw.
		if (contents.size() != transferTypes.size())
		{
			throw new IllegalArgumentException("Each content needs one transfer type"); //$NON-NLS-1$
		}
		if (contents.isEmpty())
		{
			// SWT rejects empty arrays, so an empty list leaves the clipboard as it was.
			return;
		}
		clipboard.setContents(contents.toArray(), transferTypes.toArray(new Transfer[0]));
	}
}
