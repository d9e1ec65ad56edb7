package io.toro.coder.gloop.core.model;

import java.util.List;

import io.toro.gloop.object.property.GloopModel;

/**
 * An item of a Gloop array. Its raw value is the item itself, or for arrays of models the observable of the item
 * model. Setting the value changes the value of the array.
 */
public class GloopArrayItem extends GloopPropertyObservable
{
	private final GloopObjectObservable<?> parent;
	private Object rawValue;

	public GloopArrayItem(GloopObjectObservable<?> parent, Object rawValue)
	{
		this.parent = parent;
		this.rawValue = rawValue;
		// An item model is pointed back at this item, so its events and its path go through the
		// item to the array.
		if (rawValue instanceof GloopObjectObservable<?> object)
		{
			object.setArrayItem(this);
		}
	}

	/**
	 * @return the array this is an item of
	 */
	@Override
	public GloopObjectObservable<?> getParent()
	{
		return parent;
	}

	@Override
	protected AbstractGloopObservable getEventParent()
	{
		return parent;
	}

	/**
	 * @return the item, or the observable of the item model for arrays of models
	 */
	public Object getRawValue()
	{
		return rawValue;
	}

	/**
	 * @return the name of the array and the index, e.g. names[2]
	 */
	@Override
	public String getName()
	{
		return (parent == null ? "" : parent.getName()) + "[" + getIndex() + "]";
	}

	/**
	 * @return the path of the array and the index, e.g. person.names[2]
	 */
	@Override
	public String getPath(boolean includeRoot)
	{
		return (parent == null ? "" : parent.getPath(includeRoot)) + "[" + getIndex() + "]";
	}

	/**
	 * @return the item value, the item model for arrays of models
	 */
	@Override
	public Object getValue()
	{
		return rawValue instanceof GloopObjectObservable<?> object ? object.getGloopObject() : rawValue;
	}

	/**
	 * Sets the item value, converted to the type of the array (text is parsed); for an item model the values of its
	 * properties are set from a map or model
	 *
	 * @throws IllegalArgumentException if the value does not convert
	 */
	@Override
	public void setValue(Object value)
	{
		Object oldValue = getValue();
		// An item model is changed in place. The array's list holds that same model, so the list
		// needs no update.
		if (rawValue instanceof GloopModelObservable model)
		{
			model.setValue(value);
		}
		else
		{
			// The value is converted before anything is stored, so a value that does not convert
			// leaves both the array and the item unchanged.
			Object converted = parent.getGloopObject().convertItem(value);
			int index = getIndex();
			// An item not yet added has index -1 and only keeps its value. Adding it puts that
			// value into the array's list.
			if (index >= 0)
			{
				List<Object> values = parent.getValues();
				if (index < values.size())
				{
					values.set(index, converted);
				}
			}
			rawValue = converted;
		}
		firePropertyChange("value", oldValue, getValue());
	}

	/**
	 * @return the position of this item in its array, -1 if it is not in it
	 */
	public int getIndex()
	{
		// The index is looked up on each call, so it follows moves and removals within the array.
		return parent == null ? -1 : parent.getArrayItems().indexOf(this);
	}

	/**
	 * @return whether the item is a model
	 */
	public boolean isModel()
	{
		return getValue() instanceof GloopModel;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
