package io.toro.coder.core.databind.model;

import java.beans.PropertyChangeEvent;

/**
 * The change of a property of a model object. The source is the object whose property changed,
 * also when the event is passed on to the listeners of an ancestor.
 */
public class ModelPropertyChangeEvent extends PropertyChangeEvent
{
	private static final long serialVersionUID = 1L;

	public ModelPropertyChangeEvent(Object source, String sourcePropertyName, Object oldValue, Object newValue)
	{
		// The name given here is what getPropertyName returns.
		super(source, sourcePropertyName, oldValue, newValue);
	}

	/**
	 * @return the name of the property that changed on the source
	 */
	public String getSourcePropertyName()
	{
		// Stays the name on the source even when the event is passed on to the listeners of an
		// ancestor.
		return getPropertyName();
	}
}
