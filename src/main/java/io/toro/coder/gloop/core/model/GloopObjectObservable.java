package io.toro.coder.gloop.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

/**
 * Observable of a Gloop object (a property of a model, a declared variable, an item model of an array); the
 * typed subclasses add the settings of their types. Its parent is the observable of the model holding it; the items
 * of an array are {@link GloopArrayItem}s kept in step with the object's value.
 *
 * @param <T> the type of the wrapped Gloop object
 */
public class GloopObjectObservable<T extends GloopObject<?>> extends GloopPropertyObservable
{
	private final T gloopObject;
	private GloopModelObservable parent;
	private DeclaredVariableObservable declaredVariable;
	private GloopArrayItem arrayItem;
	private final IObservableList<GloopArrayItem> arrayItems;

	public GloopObjectObservable(GloopModelObservable parent, T gloopObject)
	{
		this.parent = parent;
		this.gloopObject = gloopObject;
		// Adding an item inserts its value into the array's list, and removing an item removes
		// that value, so the list follows the items.
		this.arrayItems = createChildList("arrayItems", GloopArrayItem.class, new ListMirror<GloopArrayItem>()
		{
			@Override
			public void added(int index, GloopArrayItem item)
			{
				List<Object> values = getValues();
				// The index is clamped to the list's size. With 3 items and 2 values, adding at
				// index 3 appends at index 2.
				values.add(Math.min(index, values.size()), item.getValue());
			}

			@Override
			public void removed(int index, GloopArrayItem item)
			{
				List<Object> values = getValues();
				// If the list is shorter than the items, nothing is removed past its end.
				if (index < values.size())
				{
					values.remove(index);
				}
			}
		});
		// Events are suppressed here because nothing listens yet. arrayItems must already be
		// assigned, since reloadArrayItems fills it.
		withoutEvents(this::reloadArrayItems);
	}

	public T getGloopObject()
	{
		return gloopObject;
	}

	/**
	 * @return the observable of the model holding this object, or null
	 */
	@Override
	public GloopModelObservable getParent()
	{
		return parent;
	}

	/**
	 * Sets the model this object belongs to; does not change the model's properties
	 */
	public void setParent(GloopModelObservable parent)
	{
		this.parent = parent;
	}

	/**
	 * @return the declared variable this object is declared by, or null
	 */
	public DeclaredVariableObservable getDeclaredVariable()
	{
		return declaredVariable;
	}

	void setDeclaredVariable(DeclaredVariableObservable declaredVariable)
	{
		this.declaredVariable = declaredVariable;
	}

	/**
	 * @return the array item whose value this object is, or null
	 */
	public GloopArrayItem getArrayItem()
	{
		return arrayItem;
	}

	void setArrayItem(GloopArrayItem arrayItem)
	{
		this.arrayItem = arrayItem;
	}

	@Override
	protected AbstractGloopObservable getEventParent()
	{
		// Events go to the declared variable first, then to the holding model, and for an item
		// model to its array item.
		if (declaredVariable != null)
		{
			return declaredVariable;
		}
		return parent != null ? parent : arrayItem;
	}

	@Override
	public String getName()
	{
		return gloopObject.getName();
	}

	public void setName(String name)
	{
		String oldValue = getName();
		gloopObject.setName(name);
		firePropertyChange("name", oldValue, name);
	}

	public String getAlias()
	{
		return gloopObject.getAlias();
	}

	public void setAlias(String alias)
	{
		String oldValue = getAlias();
		gloopObject.setAlias(alias);
		firePropertyChange("alias", oldValue, alias);
	}

	public String getComments()
	{
		return gloopObject.getComments();
	}

	public void setComments(String comments)
	{
		String oldValue = getComments();
		gloopObject.setComments(comments);
		firePropertyChange("comments", oldValue, comments);
	}

	/**
	 * @return the Gloop type name, e.g. string, integer, model
	 */
	public String getType()
	{
		return gloopObject.getType();
	}

	/**
	 * @return the Java class of the values
	 */
	public Class<?> getTypeClass()
	{
		return gloopObject.getTypeClass();
	}

	public boolean isArray()
	{
		return gloopObject.isArray();
	}

	public void setArray(boolean array)
	{
		boolean oldValue = isArray();
		// When the flag is unchanged, the items are not rebuilt and no event fires.
		if (oldValue == array)
		{
			return;
		}
		gloopObject.setArray(array);
		// Items are rebuilt after the flag changes. A non-array has no items; an array takes its
		// items from its value.
		reloadArrayItems();
		firePropertyChange("array", oldValue, array);
	}

	public boolean isAllowNull()
	{
		return gloopObject.isAllowNull();
	}

	public void setAllowNull(boolean allowNull)
	{
		boolean oldValue = isAllowNull();
		gloopObject.setAllowNull(allowNull);
		firePropertyChange("allowNull", oldValue, allowNull);
	}

	public boolean isRequired()
	{
		return gloopObject.isRequired();
	}

	public void setRequired(boolean required)
	{
		boolean oldValue = isRequired();
		gloopObject.setRequired(required);
		firePropertyChange("required", oldValue, required);
	}

	public String getNamespaceUri()
	{
		return gloopObject.getNamespaceUri();
	}

	public void setNamespaceUri(String namespaceUri)
	{
		String oldValue = getNamespaceUri();
		gloopObject.setNamespaceUri(namespaceUri);
		firePropertyChange("namespaceUri", oldValue, namespaceUri);
	}

	public Integer getMinArraySize()
	{
		return gloopObject.getMinArraySize();
	}

	public void setMinArraySize(Integer minArraySize)
	{
		Integer oldValue = getMinArraySize();
		gloopObject.setMinArraySize(minArraySize);
		firePropertyChange("minArraySize", oldValue, minArraySize);
	}

	public Integer getMaxArraySize()
	{
		return gloopObject.getMaxArraySize();
	}

	public void setMaxArraySize(Integer maxArraySize)
	{
		Integer oldValue = getMaxArraySize();
		gloopObject.setMaxArraySize(maxArraySize);
		firePropertyChange("maxArraySize", oldValue, maxArraySize);
	}

	public String getValidateExpression()
	{
		return gloopObject.getValidateExpression();
	}

	public void setValidateExpression(String validateExpression)
	{
		String oldValue = getValidateExpression();
		gloopObject.setValidateExpression(validateExpression);
		firePropertyChange("validateExpression", oldValue, validateExpression);
	}

	public String getOutputExpression()
	{
		return gloopObject.getOutputExpression();
	}

	public void setOutputExpression(String outputExpression)
	{
		String oldValue = getOutputExpression();
		gloopObject.setOutputExpression(outputExpression);
		firePropertyChange("outputExpression", oldValue, outputExpression);
	}

	public boolean isXmlAttribute()
	{
		return gloopObject.isXmlAttribute();
	}

	public void setXmlAttribute(boolean xmlAttribute)
	{
		boolean oldValue = isXmlAttribute();
		gloopObject.setXmlAttribute(xmlAttribute);
		firePropertyChange("xmlAttribute", oldValue, xmlAttribute);
	}

	/**
	 * @return the default value, converted to the type when it converts
	 */
	public Object getDefaultValue()
	{
		return gloopObject.getDefaultValue();
	}

	public void setDefaultValue(Object defaultValue)
	{
		// The old value is the raw default, the form setDefaultValue takes, not the converted one
		// that getDefaultValue returns.
		Object oldValue = gloopObject.getRawDefaultValue();
		gloopObject.setDefaultValue(defaultValue);
		firePropertyChange("defaultValue", oldValue, defaultValue);
	}

	/**
	 * @return the value: an item, or a list of items for arrays
	 */
	@Override
	public Object getValue()
	{
		return gloopObject.getValue();
	}

	/**
	 * Sets the value, converted to the type (text is parsed); for arrays the array items are made anew
	 *
	 * @throws IllegalArgumentException if the value does not convert
	 */
	@Override
	public void setValue(Object value)
	{
		// List values are copied, so the old and new values in the event differ even if the model
		// changes its list in place.
		Object oldValue = copyOf(getValue());
		gloopObject.setValue(value);
		// Items are rebuilt before the event, so listeners find items that match the new value.
		reloadArrayItems();
		firePropertyChange("value", oldValue, copyOf(getValue()));
	}

	private static Object copyOf(Object value)
	{
		return value instanceof List ? new ArrayList<>((List<?>) value) : value;
	}

	/**
	 * @return the items of an array (empty for other objects)
	 */
	public IObservableList<GloopArrayItem> getArrayItems()
	{
		return arrayItems;
	}

	/**
	 * Makes a new item for this array, not yet added: for arrays of models an empty item model, otherwise a null value
	 */
	public GloopArrayItem createArrayItem()
	{
		// For a model array, the new item gets a fresh empty item model; for other arrays it gets
		// a null value.
		return new GloopArrayItem(this, isModelArray() ? createItemModel() : null);
	}

	/**
	 * Adds an item at the index (at the end for an index out of range); the value of the array gets it too
	 */
	public void addArrayItem(int index, GloopArrayItem item)
	{
		// An out-of-range index appends: with 2 items, an index of -1 or 5 adds at index 2.
		arrayItems.add(index < 0 || index > arrayItems.size() ? arrayItems.size() : index, item);
	}

	/**
	 * Removes an item from the array
	 *
	 * @return the index it had, -1 if it was not an item of this array
	 */
	public int removeArrayItem(GloopArrayItem item)
	{
		int index = arrayItems.indexOf(item);
		if (index >= 0)
		{
			arrayItems.remove(index);
		}
		return index;
	}

	/**
	 * Moves an item of the array to another index
	 */
	public void moveArrayItem(int oldIndex, int newIndex)
	{
		arrayItems.move(oldIndex, newIndex);
	}

	/**
	 * Makes the array items anew from the value of the array, e.g. after the value changed
	 */
	public void reloadArrayItems()
	{
		List<GloopArrayItem> items = new ArrayList<>();
		if (isArray() && getValue() instanceof List)
		{
			for (Object value : (List<?>) getValue())
			{
				// A model value gets an observable without a parent. The GloopArrayItem
				// constructor links that observable to its item.
				items.add(new GloopArrayItem(this, isModelArray() && value instanceof GloopModel
					? new GloopModelObservable(null, (GloopModel) value) : value));
			}
		}
		// When there are no items before or after, the reload is skipped, so non-arrays and empty
		// arrays do nothing.
		if (!(items.isEmpty() && arrayItems.isEmpty()))
		{
			reload(arrayItems, items);
		}
	}

	boolean isModelArray()
	{
		return isArray() && gloopObject instanceof GloopModel;
	}

	private GloopModelObservable createItemModel()
	{
		GloopModel array = (GloopModel) gloopObject;
		// The item model is cloned from the array's model to get its properties. The array flag
		// and the value are then cleared so the item is a single empty model.
		GloopModel item = array.clone();
		item.setArray(false);
		item.setValue(null);
		if (array.isReferenceModelLoaded())
		{
			// The item is given the array's loaded referenced model, so its referenced properties
			// are available without a resolver.
			item.setReferenceModel(array.getReferenceModel());
		}
		return new GloopModelObservable(null, item);
	}

	/**
	 * @return the live list of the values of this array, made if there was none
	 */
	@SuppressWarnings("unchecked")
	List<Object> getValues()
	{
		// A null value, or any value that is not a list, is replaced through setValue with an
		// empty list before the list is returned.
		if (!(gloopObject.getValue() instanceof List))
		{
			gloopObject.setValue(Collections.emptyList());
		}
		return (List<Object>) gloopObject.getValue();
	}

	@Override
	protected void adopt(Object child)
	{
		// Whenever an item joins this array's list, including on reload, the item's model
		// observable is pointed back at the item.
		if (child instanceof GloopArrayItem item && item.getRawValue() instanceof GloopObjectObservable<?> object)
		{
			object.setArrayItem(item);
		}
	}

	/**
	 * @return whether this object is a property of a referenced model (or within one), and so read-only
	 */
	public boolean isReferenceProperty()
	{
		GloopModelObservable model = parent;
		if (model == null)
		{
			return false;
		}
		// The check walks up the parents, so a property nested in a reference property is a
		// reference property too. An item model has no parent and gives false.
		return model.getReferenceProperties().contains(this) || model.isReferenceProperty();
	}

	/**
	 * @return the dotted names from the root model down to this object, e.g. person.address.street, with
	 *         includeRoot starting with the root model's name. A declared object's path starts with the target path
	 *         of its declaration; the properties of an array's item model continue the path of the array.
	 */
	@Override
	public String getPath(boolean includeRoot)
	{
		// Example: for street in address in person, the path is person.address.street with
		// includeRoot and address.street without it.
		List<String> names = new ArrayList<>();
		GloopObjectObservable<?> object = this;
		while (object != null)
		{
			DeclaredVariableObservable variable = object.getDeclaredVariable();
			if (variable != null)
			{
				// A declared object ends the walk. Its name follows the declaration's target path,
				// and includeRoot does not apply.
				names.add(0, object.getName());
				if (variable.getTargetPath() != null)
				{
					names.addAll(0, List.of(variable.getTargetPath()));
				}
				break;
			}
			if (object.getParent() != null)
			{
				names.add(0, object.getName());
				object = object.getParent();
			}
			else if (object.getArrayItem() != null && object.getArrayItem().getParent() != null)
			{
				object = object.getArrayItem().getParent();
			}
			else
			{
				if (includeRoot)
				{
					names.add(0, object.getName());
				}
				break;
			}
		}
		return String.join(".", names);
	}

	@Override
	public String toString()
	{
		return Objects.toString(gloopObject);
	}
}
