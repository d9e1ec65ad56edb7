/*
 * Exposes a Gloop string's minimum and maximum length limits as bindable properties; each setter
 * writes through to the wrapped string and then fires a change event.
 */
package io.toro.coder.gloop.core.model;

import io.toro.gloop.object.property.GloopString;

/**
 * Observable of a Gloop string, with its length limits.
 */
public class GloopStringObservable extends GloopChoicesObservable<GloopString, String>
{
	public GloopStringObservable(GloopModelObservable parent, GloopString gloopObject)
	{
		super(parent, gloopObject);
	}

	public Integer getMinLength()
	{
		return getGloopObject().getMinLength();
	}

	public void setMinLength(Integer minLength)
	{
		// Read before the write, or the event would report the new limit as the old one.
		Integer oldValue = getMinLength();
		getGloopObject().setMinLength(minLength);
		firePropertyChange("minLength", oldValue, minLength);
	}

	public Integer getMaxLength()
	{
		return getGloopObject().getMaxLength();
	}

	public void setMaxLength(Integer maxLength)
	{
		Integer oldValue = getMaxLength();
		getGloopObject().setMaxLength(maxLength);
		firePropertyChange("maxLength", oldValue, maxLength);
	}
}
