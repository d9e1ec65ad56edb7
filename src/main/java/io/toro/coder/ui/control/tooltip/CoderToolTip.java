package io.toro.coder.ui.control.tooltip;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * A tool tip of a control that shows only while the {@link #MODIFIER} key is held down: subclasses ask
 * {@link #hasModifier(Event)} in {@link #shouldCreateToolTip(Event)}. A {@link CoderToolTipUpdater} shows it as
 * soon as the key is pressed over the control.
 */
public abstract class CoderToolTip extends ToolTip
{
	/**
	 * The key that shows the tool tip: Ctrl, or Command on macOS
	 */
	public static final int MODIFIER = SWT.MOD1;

	private final Control control;
	private boolean modifierDown;

	protected CoderToolTip(Control control)
	{
		super(control);
		this.control = control;
	}

	/**
	 * @return whether the modifier key is down at event, a mouse event or one of the updater
	 */
	protected boolean hasModifier(Event event)
	{
		// modifierDown is set by the updater while the key is held, even when event's stateMask
		// does not show it.
		return modifierDown || (event.stateMask & MODIFIER) != 0;
	}

	Control getControl()
	{
		return control;
	}

	/**
	 * Package-private: set by CoderToolTipUpdater from its key filter, never by subclasses.
	 */
	void setModifierDown(boolean modifierDown)
	{
		this.modifierDown = modifierDown;
	}
}
