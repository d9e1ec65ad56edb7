package io.toro.coder.gloop.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

/**
 * Observable of a Gloop model. {@link #getProperties()} are the observables of the model's own properties, kept in
 * step with the model; {@link #getReferenceProperties()} those of the referenced model's properties, once loaded
 * (see {@link GloopObservableFactory#loadReferenceProperties}), which are read-only.
 */
public class GloopModelObservable extends GloopObjectObservable<GloopModel>
{
	private final IObservableList<GloopObjectObservable<?>> properties;
	private final IObservableList<GloopObjectObservable<?>> referenceProperties;
	private String namespace;
	private boolean readOnly;

	public GloopModelObservable(GloopModelObservable parent, GloopModel gloopObject)
	{
		super(parent, gloopObject);
		// Adding or removing an observable in this list adds the property to the Gloop model at
		// the same index, or removes it from the model.
		properties = createChildList("properties", GloopObjectObservable.class,
			new ListMirror<GloopObjectObservable<?>>()
			{
				@Override
				public void added(int index, GloopObjectObservable<?> property)
				{
					getGloopObject().addChild(index, property.getGloopObject());
				}

				@Override
				public void removed(int index, GloopObjectObservable<?> property)
				{
					getGloopObject().removeChild(property.getGloopObject());
				}
			});
		// This mirror does nothing, so changing or reloading this list never changes the model's
		// properties.
		referenceProperties = createChildList("referenceProperties", GloopObjectObservable.class,
			new ListMirror<GloopObjectObservable<?>>()
			{
				// The model holds copies of the referenced model's properties, made when it is loaded

				@Override
				public void added(int index, GloopObjectObservable<?> property)
				{
				}

				@Override
				public void removed(int index, GloopObjectObservable<?> property)
				{
				}
			});
		// Events are suppressed here because nothing listens yet. Both lists must already exist,
		// since reloadProperties fills the properties list.
		withoutEvents(this::reloadProperties);
	}

	/**
	 * @return the observables of the model's own properties; changing the list changes the model
	 */
	public IObservableList<GloopObjectObservable<?>> getProperties()
	{
		return properties;
	}

	/**
	 * @return the observables of the properties of the loaded referenced model (read-only), empty if none is loaded
	 */
	public IObservableList<GloopObjectObservable<?>> getReferenceProperties()
	{
		return referenceProperties;
	}

	/**
	 * Adds a property at the index (at the end for an index out of range); the model gets it too
	 */
	public void addProperty(int index, GloopObjectObservable<?> property)
	{
		// An out-of-range index appends: with 3 properties, an index of -1 or 7 adds at index 3.
		properties.add(index < 0 || index > properties.size() ? properties.size() : index, property);
	}

	/**
	 * Removes a property from the model
	 *
	 * @return the index it had, -1 if it was not a property of this model
	 */
	public int removeProperty(GloopObjectObservable<?> property)
	{
		int index = properties.indexOf(property);
		if (index >= 0)
		{
			properties.remove(index);
		}
		return index;
	}

	/**
	 * Moves a property of the model to another index
	 */
	public void moveProperty(int oldIndex, int newIndex)
	{
		properties.move(oldIndex, newIndex);
	}

	/**
	 * Makes the property observables anew from the model's own properties
	 */
	public void reloadProperties()
	{
		List<GloopObjectObservable<?>> children = new ArrayList<>();
		for (GloopObject<?> property : getGloopObject().<GloopObject<?>>getGloopProperties(false))
		{
			children.add(GloopObservableFactory.makeObservable(this, property));
		}
		// Each call makes new observables, so listeners attached to the old property observables
		// are no longer reached through this model.
		reload(properties, children);
	}

	/**
	 * Makes the observables of the referenced model's properties anew from the copies the model holds, unless they
	 * are up to date
	 */
	public void reloadReferenceProperties()
	{
		List<GloopObject<?>> copies = getGloopObject().getReferenceProperties();
		// Observables are matched to copies by identity and order. If they are the same, the
		// existing observables and their listeners are kept.
		if (copies.size() == referenceProperties.size())
		{
			boolean same = true;
			for (int i = 0; i < copies.size() && same; i++)
			{
				same = copies.get(i) == referenceProperties.get(i).getGloopObject();
			}
			if (same)
			{
				return;
			}
		}
		List<GloopObjectObservable<?>> children = new ArrayList<>();
		for (GloopObject<?> property : getGloopObject().getReferenceProperties())
		{
			children.add(GloopObservableFactory.makeObservable(this, property));
		}
		// This reload keeps events because it runs after construction, when views may already be
		// listening.
		keepEvents(() -> reload(referenceProperties, children));
	}

	@Override
	protected void adopt(Object child)
	{
		// The super call links the item model of an array item to that item.
		super.adopt(child);
		if (child instanceof GloopObjectObservable<?> property && !(child instanceof GloopArrayItem))
		{
			property.setParent(this);
		}
	}

	@Override
	protected void release(Object child)
	{
		// The parent is cleared only if it is still this model, so a property that has already
		// moved to another model keeps its new parent.
		if (child instanceof GloopObjectObservable<?> property && property.getParent() == this)
		{
			property.setParent(null);
		}
	}

	/**
	 * @return whether the model has own or (loaded) referenced properties
	 */
	public boolean hasChildren()
	{
		return !properties.isEmpty() || !referenceProperties.isEmpty();
	}

	public boolean isAllowExtraProperties()
	{
		return getGloopObject().getAllowExtraProperties();
	}

	public void setAllowExtraProperties(boolean allowExtraProperties)
	{
		boolean oldValue = isAllowExtraProperties();
		getGloopObject().setAllowExtraProperties(allowExtraProperties);
		firePropertyChange("allowExtraProperties", oldValue, allowExtraProperties);
	}

	/**
	 * @return the namespace of the referenced model, null if this model is not a reference
	 */
	public String getReference()
	{
		return getGloopObject().getReference();
	}

	/**
	 * Sets the namespace of the referenced model; the referenced properties are unloaded, load them again with
	 * {@link GloopObservableFactory#loadReferenceProperties}
	 */
	public void setReference(String reference)
	{
		String oldValue = getReference();
		getGloopObject().setReference(reference);
		// The reference properties are reloaded before the event fires, so listeners see them
		// already matching the new reference.
		reloadReferenceProperties();
		firePropertyChange("reference", oldValue, getReference());
	}

	/**
	 * @return whether this model references another model
	 */
	public boolean isReferenceModel()
	{
		return getGloopObject().isReference();
	}

	/**
	 * @return whether the referenced model was found and loaded
	 */
	public boolean isReferenceExists()
	{
		return getGloopObject().isReferenceModelLoaded();
	}

	/**
	 * @return the namespace of the model's file, for a root model
	 */
	public String getNamespace()
	{
		return namespace;
	}

	public void setNamespace(String namespace)
	{
		String oldValue = this.namespace;
		this.namespace = namespace;
		firePropertyChange("namespace", oldValue, namespace);
	}

	/**
	 * @return whether the model is read-only, itself or as part of a read-only model
	 */
	public boolean isReadOnly()
	{
		// Parents are checked on every call, so a nested model follows later changes to its
		// parents. setReadOnly fires an event only for the model it is called on, not for nested
		// models whose result changes with it.
		return readOnly || getParent() != null && getParent().isReadOnly();
	}

	public void setReadOnly(boolean readOnly)
	{
		boolean oldValue = this.readOnly;
		this.readOnly = readOnly;
		firePropertyChange("readOnly", oldValue, readOnly);
	}

	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
		// For an array model the value is the list of models, so its properties are not refreshed.
		if (!isArray())
		{
			refreshValues(this);
		}
	}

	// Tells the listeners of the properties that their values may have changed
	private static void refreshValues(GloopModelObservable model)
	{
		for (GloopObjectObservable<?> property : model.getProperties())
		{
			// Array items are rebuilt first, so listeners of the event find items that match the
			// new value.
			property.reloadArrayItems();
			// The old value is passed as null because the previous value is not known here.
			property.firePropertyChange("value", null, property.getValue());
			// The walk does not go into array models, because their properties do not hold the
			// array's values.
			if (property instanceof GloopModelObservable child && !child.isArray())
			{
				refreshValues(child);
			}
		}
	}
}
