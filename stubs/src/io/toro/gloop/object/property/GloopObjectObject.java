// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

/** A Gloop property holding any Java object; {@link #getObjectClassName()} names its class. */
public class GloopObjectObject extends GloopObject<Object> {

	private String objectClassName = Object.class.getName();

	public GloopObjectObject(String name) {
		super(name, "object", Object.class);
	}

	public String getObjectClassName() {
		return objectClassName;
	}

	public void setObjectClassName(String objectClassName) {
		this.objectClassName = objectClassName == null ? Object.class.getName() : objectClassName;
	}

	@Override
	protected Object convert(Object value) {
		return value;
	}
}
