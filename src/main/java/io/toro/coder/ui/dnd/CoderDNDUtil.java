package io.toro.coder.ui.dnd;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * Helpers of drag and drop adapters.
 */
public final class CoderDNDUtil
{
	private CoderDNDUtil()
	{
	}

	/**
	 * @param operation a DND operation, e.g. that of the current drop
	 * @return whether it copies
	 */
	public static boolean isDropCopy(int operation)
	{
		// The operation may be a mask of several operations. For example DROP_COPY | DROP_MOVE
		// counts as a copy.
		return (operation & DND.DROP_COPY) != 0;
	}

	/**
	 * @param operation a DND operation, e.g. that of the current drop
	 * @return whether it links
	 */
	public static boolean isDropLink(int operation)
	{
		return (operation & DND.DROP_LINK) != 0;
	}

	/**
	 * @return whether the data is a selection dragged within the workbench ({@link LocalSelectionTransfer})
	 */
	public static boolean isLocalTransfer(TransferData transferType)
	{
		// A null type, as when no data is known yet, is never local.
		return transferType != null && LocalSelectionTransfer.getTransfer().isSupportedType(transferType);
	}
}
