// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopObject;

/** Base of the Gloop object builders: each wraps the object it builds. */
public abstract class GloopObjectBuilder<O extends GloopObject<?>> {

	protected final O object;

	protected GloopObjectBuilder(O object) {
		this.object = object;
	}

	public O build() {
		return object;
	}
}
