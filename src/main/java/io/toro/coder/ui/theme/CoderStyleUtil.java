package io.toro.coder.ui.theme;

import org.eclipse.swt.widgets.ToolBar;

/**
 * Styles of TORO Coder controls.
 */
public final class CoderStyleUtil
{
	// The CSS class of flat buttons, for the rules of the themes
	private static final String FLAT_BUTTON_CLASS = "CoderFlatButton";

	// The key of the CSS class of a widget, as read by the CSS engine of the workbench
	private static final String CSS_CLASS_KEY = "org.eclipse.e4.ui.css.CssClassName";

	private CoderStyleUtil()
	{
	}

	/**
	 * Makes the buttons of toolBar flat: it takes the background of its parent, and a CSS class for the themes
	 */
	public static void styleFlatButton(ToolBar toolBar)
	{
		// The workbench CSS engine reads this key. Theme rules target the class name.
		toolBar.setData(CSS_CLASS_KEY, FLAT_BUTTON_CLASS);
		// Copied once. Later changes to the parent's background are not followed.
		toolBar.setBackground(toolBar.getParent().getBackground());
	}
}
