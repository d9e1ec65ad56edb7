package io.toro.coder.core.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps a listener in a proxy of its interface that passes calls on only while toggled on, so that a
 * registered listener can be switched off (e.g. while the listening code itself causes the events)
 *
 * @param <T> the listener interface
 */
public final class Togglable<T>
{
	private final T listener;
	private volatile boolean toggle = true;

	private Togglable(Class<T> type, T target)
	{
		InvocationHandler handler = (proxy, method, args) -> {
			// Object methods are answered by the proxy itself, whatever the toggle, so a list can
			// still find and remove the proxy while it is off.
			if (method.getDeclaringClass() == Object.class)
			{
				switch (method.getName())
				{
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return "Togglable(" + target + ")";
				}
			}
			if (!toggle)
			{
				// A primitive return type needs zero or false rather than null, which would fail
				// when unboxed.
				return defaultValue(method.getReturnType());
			}
			try
			{
				return method.invoke(target, args);
			}
			catch (InvocationTargetException e)
			{
				// Rethrows the listener's own exception, not the reflection wrapper.
				throw e.getCause();
			}
		};
		this.listener = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**
	 * @return a togglable wrapper of listener, toggled on
	 */
	public static <T> Togglable<T> create(Class<T> type, T listener)
	{
		return new Togglable<>(type, listener);
	}

	/**
	 * @return the proxy to register as listener
	 */
	public T getListener()
	{
		return listener;
	}

	/**
	 * Switches the passing of calls to the wrapped listener on or off
	 */
	public void setToggle(boolean toggle)
	{
		this.toggle = toggle;
	}

	private static Object defaultValue(Class<?> type)
	{
		if (type.isPrimitive() && type != void.class)
		{
			// A new one-element array holds the type's default, e.g. 0 for int and false for
			// boolean.
			return Array.get(Array.newInstance(type, 1), 0);
		}
		return null;
	}
}
