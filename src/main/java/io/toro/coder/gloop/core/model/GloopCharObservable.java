/*
 * Wraps a Gloop character so that changes to its lower and upper limits fire "min" and "max"
 * change events, alongside the inherited choices.
 */
package io.toro.coder.gloop.core.model;

import io.toro.gloop.object.property.GloopChar;

/**
 * Observable of a Gloop character, with its limits.
 */
public class GloopCharObservable extends GloopChoicesObservable<GloopChar, Character>
{
	public GloopCharObservable(GloopModelObservable parent, GloopChar gloopObject)
	{
		super(parent, gloopObject);
	}

	public Character getMin()
	{
		return getGloopObject().getMin();
	}

	public void setMin(Character min)
	{
		Character oldValue = getMin();
		getGloopObject().setMin(min);
		// The event carries the argument as passed, not the limit read back after setting.
		firePropertyChange("min", oldValue, min);
	}

	public Character getMax()
	{
		return getGloopObject().getMax();
	}

	public void setMax(Character max)
	{
		Character oldValue = getMax();
		getGloopObject().setMax(max);
		firePropertyChange("max", oldValue, max);
	}
}
