package io.toro.coder.gloop.core.model;

import io.toro.gloop.object.property.GloopNumber;

/**
 * Observable of a Gloop number (integer, long, decimal...), with its limits.
 *
 * @param <N> the type of the numbers
 */
public class GloopNumberObservable<N extends Number> extends GloopChoicesObservable<GloopNumber<N>, N>
{
	public GloopNumberObservable(GloopModelObservable parent, GloopNumber<N> gloopObject)
	{
		super(parent, gloopObject);
	}

	/**
	 * @return the Java class of the numbers, e.g. Integer
	 */
	public Class<N> getNumberType()
	{
		return getGloopObject().getTypeClass();
	}

	/**
	 * This override gives the number class typed as N.
	 */
	@Override
	public Class<N> getTypeClass()
	{
		return getNumberType();
	}

	public N getMin()
	{
		return getGloopObject().getMin();
	}

	/**
	 * Sets the minimum, converted to the type
	 */
	public void setMin(Number min)
	{
		N oldValue = getMin();
		getGloopObject().setMin(min);
		// The minimum is reread after setting, so the event reports the stored N rather than the
		// Number that was passed in.
		firePropertyChange("min", oldValue, getMin());
	}

	public N getMax()
	{
		return getGloopObject().getMax();
	}

	/**
	 * Sets the maximum, converted to the type
	 */
	public void setMax(Number max)
	{
		N oldValue = getMax();
		getGloopObject().setMax(max);
		// As with the minimum, the event reports the converted maximum.
		firePropertyChange("max", oldValue, getMax());
	}
}
