package io.toro.coder.ui.control.tab;

import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * A section of a {@link TabbedPropertySheetPage} that tells which of its controls take the focus.
 */
public interface TabbedPropertySection
{
	/**
	 * @return the controls of the section that take the focus, the first one first
	 */
	List<Control> getFocusableControls();
}
