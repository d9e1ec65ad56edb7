package io.toro.coder.ui.util.listener;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * A {@link KeyListener} told only of key presses, to be written as a lambda.
 */
@FunctionalInterface
public interface KeyPressedListener extends KeyListener
{
	/**
	 * Releases are ignored, leaving keyPressed as the one abstract method.
	 */
	@Override
	default void keyReleased(KeyEvent e)
	{
	}
}
