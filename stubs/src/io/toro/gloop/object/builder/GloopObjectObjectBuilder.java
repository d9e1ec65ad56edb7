// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopObjectObject;

/** Builds a {@link GloopObjectObject}. */
public class GloopObjectObjectBuilder extends GloopObjectBuilder<GloopObjectObject> {

	private GloopObjectObjectBuilder(String name) {
		super(new GloopObjectObject(name));
	}

	public static GloopObjectObjectBuilder New(String name) {
		return new GloopObjectObjectBuilder(name);
	}

	public GloopObjectObjectBuilder objectClassName(String objectClassName) {
		object.setObjectClassName(objectClassName);
		return this;
	}
}
