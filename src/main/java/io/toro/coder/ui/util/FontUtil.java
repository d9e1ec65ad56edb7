package io.toro.coder.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * Measures text drawn with the font of a {@link GC}.
 */
public final class FontUtil
{
	private FontUtil()
	{
	}

	/**
	 * @return the width in pixels of text on one line, tabs expanded
	 */
	public static int getWidth(GC gc, String text)
	{
		// Without DRAW_DELIMITER, line breaks are not laid out, so the text measures as one line.
		// Null measures 0.
		return text == null ? 0 : gc.textExtent(text, SWT.DRAW_TAB).x;
	}

	/**
	 * @return the size in pixels of text, line breaks and tabs expanded
	 */
	public static Point getSize(GC gc, String text)
	{
		// Null measures 0 by 0.
		return text == null ? new Point(0, 0) : gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
	}
}
