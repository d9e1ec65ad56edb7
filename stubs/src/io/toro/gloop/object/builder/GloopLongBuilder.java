// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopLong;

/** Builds a {@link GloopLong}. */
public class GloopLongBuilder extends GloopObjectBuilder<GloopLong> {

	private GloopLongBuilder(String name) {
		super(new GloopLong(name));
	}

	public static GloopLongBuilder New(String name) {
		return new GloopLongBuilder(name);
	}
}
