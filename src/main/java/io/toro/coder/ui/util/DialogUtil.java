package io.toro.coder.ui.util;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;

/**
 * Labels shared by TORO Coder's dialogs.
 */
public final class DialogUtil
{
	private DialogUtil()
	{
	}

	/**
	 * @return the label of an OK button that M1+Return presses too, e.g. "OK (Ctrl+Enter)"
	 */
	public static String getOkMod1ReturnButtonLabel()
	{
		// MOD1 is Ctrl on Windows and Linux and Command on macOS, and format() uses the platform's
		// key names.
		return IDialogConstants.OK_LABEL + " (" + KeyStroke.getInstance(SWT.MOD1, SWT.CR).format() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
