package io.toro.coder.ui.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;

/**
 * Moves the focus to a control, such as the list below a text field, when the Up or Down arrow key is pressed.
 */
public class UpDownFocusKeyListener extends KeyAdapter
{
	private final Control target;

	/**
	 * @param target the control that gets the focus
	 */
	public UpDownFocusKeyListener(Control target)
	{
		this.target = target;
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		// Modifier combinations such as Shift+Down are left to the source control.
		if ((e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) && (e.stateMask & SWT.MODIFIER_MASK) == 0
			&& !target.isDisposed() && target.isVisible())
		{
			// doit stays true when the target refuses the focus, so the arrow key then still works
			// in the source control.
			e.doit = !target.setFocus();
		}
	}
}
