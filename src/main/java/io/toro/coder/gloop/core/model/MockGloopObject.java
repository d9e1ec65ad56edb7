package io.toro.coder.gloop.core.model;

import io.toro.gloop.object.property.GloopObjectObject;

/**
 * A choice that stands among Gloop objects without being one, such as "None" in a combo of properties. Its type
 * class is this class, so that it gets an image of its own.
 */
public class MockGloopObject extends GloopObjectObservable<GloopObjectObject>
{
	public MockGloopObject(String name)
	{
		// It has no parent and wraps an object that has only the given name.
		super(null, new GloopObjectObject(name));
	}

	@Override
	public Class<?> getTypeClass()
	{
		// This is the class itself rather than the wrapped object's class, so that views can tell
		// it from real properties.
		return MockGloopObject.class;
	}
}
