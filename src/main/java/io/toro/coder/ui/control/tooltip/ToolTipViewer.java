package io.toro.coder.ui.control.tooltip;

import org.eclipse.swt.widgets.Composite;

/**
 * Makes the content of the tool tips of elements, e.g. the rows of a tree.
 */
public interface ToolTipViewer
{
	/**
	 * @return the content of the tool tip of target, made in parent
	 */
	Composite createToolTipContentArea(Object target, Composite parent);

	/**
	 * @return whether target has a tool tip
	 */
	boolean hasToolTip(Object target);
}
