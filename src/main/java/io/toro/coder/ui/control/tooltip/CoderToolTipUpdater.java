package io.toro.coder.ui.control.tooltip;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Shows a {@link CoderToolTip} when its modifier key is pressed while the mouse is over its control, and hides
 * it when the key is released, without waiting for the mouse to move.
 */
public class CoderToolTipUpdater
{
	private final CoderToolTip toolTip;
	private final Display display;
	private final Listener keyFilter = this::handleKey;
	private boolean modifierDown;

	public CoderToolTipUpdater(CoderToolTip toolTip)
	{
		this.toolTip = toolTip;
		this.display = toolTip.getControl().getDisplay();
		// Display filters see key events whichever control has the focus, so the key works over
		// the control without its focus.
		display.addFilter(SWT.KeyDown, keyFilter);
		display.addFilter(SWT.KeyUp, keyFilter);
		// The display filters would otherwise outlive the control.
		toolTip.getControl().addListener(SWT.Dispose, e -> dispose());
	}

	/**
	 * Stops following the modifier key
	 */
	public void dispose()
	{
		if (!display.isDisposed())
		{
			display.removeFilter(SWT.KeyDown, keyFilter);
			display.removeFilter(SWT.KeyUp, keyFilter);
		}
	}

	private void handleKey(Event e)
	{
		if (!isModifierKey(e.keyCode))
		{
			return;
		}
		Control control = toolTip.getControl();
		if (control.isDisposed())
		{
			dispose();
			return;
		}
		if (e.type == SWT.KeyDown)
		{
			// A held key repeats KeyDown; without this the tool tip would be shown again on each
			// repeat.
			if (modifierDown)
			{
				// A repeat of the held key
				return;
			}
			modifierDown = true;
			toolTip.setModifierDown(true);
			Point location = control.toControl(display.getCursorLocation());
			Point size = control.getSize();
			// Shown only with the mouse over the control in the active shell, so the key pressed
			// elsewhere shows nothing.
			if (control.isVisible() && control.getShell() == display.getActiveShell()
				&& new Rectangle(0, 0, size.x, size.y).contains(location))
			{
				toolTip.show(location);
			}
		}
		else
		{
			// Any release of the key hides the tip, wherever the mouse is.
			modifierDown = false;
			toolTip.setModifierDown(false);
			toolTip.hide();
		}
	}

	private static boolean isModifierKey(int keyCode)
	{
		// MODIFIER is SWT.MOD1, which is COMMAND on macOS and CTRL elsewhere, so only one branch
		// can match.
		return (CoderToolTip.MODIFIER == SWT.COMMAND && keyCode == SWT.COMMAND)
			|| (CoderToolTip.MODIFIER == SWT.CTRL && keyCode == SWT.CTRL);
	}
}
