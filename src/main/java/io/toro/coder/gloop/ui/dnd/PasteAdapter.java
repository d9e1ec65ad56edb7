package io.toro.coder.gloop.ui.dnd;

import java.util.Set;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;

/**
 * Interface for clipboard paste operations
 */
public interface PasteAdapter
{
	/**
	 * Perform the paste operation
	 * @param clipboard
	 * @return <code>true</code> if was pasted successfully otherwise
	 * <code>false</code>
	 */
	public default boolean paste(Clipboard clipboard)
	{
		// Transfer types are tried in the set's iteration order. The first non-null content that
		// performPaste accepts wins, and later types are never read.
		for (Transfer type : getTransferTypes())
		{
			Object content = clipboard.getContents(type);
			
			if (content != null && performPaste(content))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Perform the paste operation
	 * @param content
	 * @return <code>true</code> if was pasted successfully otherwise
	 * <code>false</code>
	 */
	boolean performPaste(Object content);
	
	/**
	 * Obtain the paste transfer types supported
	 * @return a {@link Set} of {@link Transfer} types
	 */
	Set<Transfer> getTransferTypes();
}
