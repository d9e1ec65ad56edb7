/*
 * Lets a lambda taking ModelPropertyChangeEvent be registered as a plain PropertyChangeListener:
 * model events pass straight through, and any other event's source, name and values are wrapped in
 * one.
 */
package io.toro.coder.core.databind.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener of {@link ModelPropertyChangeEvent}s, usable where a {@link PropertyChangeListener} is expected
 */
@FunctionalInterface
public interface ModelPropertyChangeListener extends PropertyChangeListener
{
	void propertyChange(ModelPropertyChangeEvent e);

	@Override
	default void propertyChange(PropertyChangeEvent e)
	{
		if (e instanceof ModelPropertyChangeEvent)
		{
			propertyChange((ModelPropertyChangeEvent) e);
		}
		else
		{
			propertyChange(new ModelPropertyChangeEvent(e.getSource(), e.getPropertyName(), e.getOldValue(), e.getNewValue()));
		}
	}
}
