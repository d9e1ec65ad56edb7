package io.toro.coder.ui.control.ruler;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * A column of a {@link TreeRuler}: what it shows beside each row of the tree, given the row's element. A column
 * that also implements {@link org.eclipse.jface.viewers.IColorProvider} gives the colours of each row.
 */
public interface RulerColumn
{
	/**
	 * @return the text shown beside the row of element, or null
	 */
	String getText(Object element);

	/**
	 * @return the image shown beside the row of element, or null
	 */
	Image getImage(Object element);

	/**
	 * @return the tool tip of the row of element, or null
	 */
	String getToolTipText(Object element);

	/**
	 * @return SWT.LEFT, SWT.CENTER or SWT.RIGHT
	 */
	int getAlignment();

	/**
	 * @return the width of the column in pixels, 0 to hide it
	 */
	int getWidth();

	/**
	 * @return the font of the text, or null for the font of the ruler
	 */
	Font getFont();
}
