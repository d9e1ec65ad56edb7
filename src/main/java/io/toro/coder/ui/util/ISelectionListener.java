package io.toro.coder.ui.util;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * A {@link SelectionListener} told only of selections, not default selections, to be written as a lambda.
 */
@FunctionalInterface
public interface ISelectionListener extends SelectionListener
{
	/**
	 * Default selections, such as a double-click or Return in a list, are ignored, leaving
	 * widgetSelected as the one abstract method.
	 */
	@Override
	default void widgetDefaultSelected(SelectionEvent e)
	{
	}
}
