package io.toro.coder.ui.util.listener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * A {@link KeyListener} told when Return (or the keypad's Enter) is pressed, to be written as a lambda.
 */
@FunctionalInterface
public interface ReturnPressedListener extends KeyListener
{
	/**
	 * Return was pressed
	 */
	void returnPressed();

	@Override
	default void keyPressed(KeyEvent e)
	{
		// Modifiers are not checked, so Ctrl+Return and Shift+Return also count.
		if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR)
		{
			returnPressed();
		}
	}

	@Override
	default void keyReleased(KeyEvent e)
	{
	}
}
