package io.toro.coder.core.databind.model;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Base class of the observable model objects. A change of a property is sent to the listeners of that
 * property, to the listeners of all properties and then, as {@value #CHANGED}, to the listeners of any change.
 * Properties are read and written by name through their bean getters and setters; setters are expected to
 * call {@link #firePropertyChange(String, Object, Object)}.
 */
public abstract class PropertyObservable
{
	// The pseudo property whose listeners are told of any change
	public static final String CHANGED = "changed";

	/**
	 * Copy-on-write lists let listeners add or remove listeners while an event is being sent,
	 * without a ConcurrentModificationException.
	 */
	private final List<PropertyChangeListener> allListeners = new CopyOnWriteArrayList<>();
	private final Map<String, List<PropertyChangeListener>> namedListeners = new ConcurrentHashMap<>();

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// Null and duplicate listeners are ignored.
		if (listener != null && !allListeners.contains(listener))
		{
			allListeners.add(listener);
		}
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		if (listener == null)
		{
			return;
		}
		if (propertyName == null)
		{
			addPropertyChangeListener(listener);
			return;
		}
		// Lists are made on first use and are kept when they become empty.
		List<PropertyChangeListener> listeners = namedListeners.computeIfAbsent(propertyName,
			name -> new CopyOnWriteArrayList<>());
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void addModelPropertyChangeListener(String propertyName, ModelPropertyChangeListener listener)
	{
		addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Removes the listener from all properties it listens to
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		allListeners.remove(listener);
		namedListeners.values().forEach(listeners -> listeners.remove(listener));
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		if (propertyName == null)
		{
			// A null name removes the listener from the listeners of all properties only, not from
			// the named ones.
			allListeners.remove(listener);
			return;
		}
		List<PropertyChangeListener> listeners = namedListeners.get(propertyName);
		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * @return the value of the named property, read with its getter
	 */
	public Object getPropertyValue(String propertyName)
	{
		// getDescriptor throws when the class has no such property.
		Method getter = getDescriptor(propertyName).getReadMethod();
		if (getter == null)
		{
			throw new IllegalArgumentException(String.format("Property '%s' of %s is not readable", propertyName,
				getClass().getName()));
		}
		return invoke(getter);
	}

	/**
	 * Sets the named property with its setter
	 */
	public void setPropertyValue(String propertyName, Object value)
	{
		Method setter = getDescriptor(propertyName).getWriteMethod();
		if (setter == null)
		{
			// a setter of another type than the getter's (a collection for a set) is no bean setter: the one the
			// value fits is taken
			String name = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
			setter = Stream.of(getClass().getMethods()).filter(method -> method.getName().equals(name)
				&& method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(value))
				.findFirst().orElse(null);
		}
		if (setter == null)
		{
			throw new IllegalArgumentException(String.format("Property '%s' of %s is not writable", propertyName,
				getClass().getName()));
		}
		invoke(setter, value);
	}

	/**
	 * Tells the listeners that a property of this object changed, unless both values are equal and not null
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
	{
		// Null to null still fires; only equal non-null values are dropped.
		if (oldValue != null && Objects.equals(oldValue, newValue))
		{
			return;
		}
		ModelPropertyChangeEvent event = new ModelPropertyChangeEvent(this, propertyName, oldValue, newValue);
		// An event of the CHANGED pseudo property goes only to the CHANGED listeners, and only
		// once.
		if (!CHANGED.equals(propertyName))
		{
			notify(namedListeners.get(propertyName), event);
			notify(allListeners, event);
		}
		// The order is the listeners of the property, then the listeners of all properties, then
		// those of CHANGED.
		fireChanged(event);
	}

	/**
	 * Tells the {@value #CHANGED} listeners of a change of this object or, when a subclass passes it on, of a
	 * descendant
	 */
	protected void fireChanged(ModelPropertyChangeEvent event)
	{
		notify(namedListeners.get(CHANGED), event);
	}

	private void notify(List<PropertyChangeListener> listeners, ModelPropertyChangeEvent event)
	{
		if (listeners != null)
		{
			listeners.forEach(listener -> listener.propertyChange(event));
		}
	}

	private PropertyDescriptor getDescriptor(String propertyName)
	{
		try
		{
			BeanInfo beanInfo = Introspector.getBeanInfo(getClass());
			for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors())
			{
				if (descriptor.getName().equals(propertyName))
				{
					return descriptor;
				}
			}
		}
		catch (IntrospectionException e)
		{
			throw new IllegalStateException("Cannot introspect " + getClass().getName(), e);
		}
		throw new IllegalArgumentException(String.format("%s has no property '%s'", getClass().getName(), propertyName));
	}

	private Object invoke(Method method, Object... args)
	{
		try
		{
			// Needed to call public methods declared in a non-public subclass.
			method.setAccessible(true);
			return method.invoke(this, args);
		}
		catch (InvocationTargetException e)
		{
			// Runtime exceptions of the getter or setter are thrown as they are; checked ones are
			// wrapped.
			if (e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException("Failed to call " + method, e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException("Cannot call " + method, e);
		}
	}
}
