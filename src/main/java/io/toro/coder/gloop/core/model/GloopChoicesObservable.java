package io.toro.coder.gloop.core.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import io.toro.gloop.object.property.GloopChoicesObject;

/**
 * Observable of a Gloop object whose values may be limited to choices.
 *
 * @param <T> the type of the wrapped Gloop object
 * @param <V> the type of the values
 */
public abstract class GloopChoicesObservable<T extends GloopChoicesObject<V>, V> extends GloopObjectObservable<T>
{
	protected GloopChoicesObservable(GloopModelObservable parent, T gloopObject)
	{
		super(parent, gloopObject);
	}

	/**
	 * @return a copy of the choices, empty if any value is allowed
	 */
	public Set<V> getChoices()
	{
		return new LinkedHashSet<>(getGloopObject().getChoices());
	}

	/**
	 * Sets the choices, each converted to the type (text is parsed)
	 */
	public void setChoices(Collection<V> choices)
	{
		// The old value is a copy taken before the change, so later changes to the stored set do
		// not alter it.
		Set<V> oldValue = getChoices();
		getGloopObject().setChoices(choices);
		// The choices are reread after setting, so the event reports them as converted to the
		// type.
		firePropertyChange("choices", oldValue, getChoices());
	}

	public boolean isAllowOtherValues()
	{
		return getGloopObject().isAllowOtherValues();
	}

	public void setAllowOtherValues(boolean allowOtherValues)
	{
		boolean oldValue = isAllowOtherValues();
		getGloopObject().setAllowOtherValues(allowOtherValues);
		firePropertyChange("allowOtherValues", oldValue, allowOtherValues);
	}
}
