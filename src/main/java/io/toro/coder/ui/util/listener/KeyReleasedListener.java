package io.toro.coder.ui.util.listener;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * A {@link KeyListener} told only of key releases, to be written as a lambda.
 */
@FunctionalInterface
public interface KeyReleasedListener extends KeyListener
{
	/**
	 * Presses are ignored, leaving keyReleased as the one abstract method.
	 */
	@Override
	default void keyPressed(KeyEvent e)
	{
	}
}
