package io.toro.coder.gloop.core.model;

import io.toro.gloop.object.property.GloopObjectObject;

/**
 * Observable of a Gloop property holding any Java object, with the name of its class.
 */
public class GloopObjectObjectObservable extends GloopObjectObservable<GloopObjectObject>
{
	public GloopObjectObjectObservable(GloopModelObservable parent, GloopObjectObject gloopObject)
	{
		super(parent, gloopObject);
	}

	public String getObjectClassName()
	{
		return getGloopObject().getObjectClassName();
	}

	public void setObjectClassName(String objectClassName)
	{
		String oldValue = getObjectClassName();
		getGloopObject().setObjectClassName(objectClassName);
		// The class name is reread after setting, so the event carries what the Gloop object
		// stored.
		firePropertyChange("objectClassName", oldValue, getObjectClassName());
	}
}
