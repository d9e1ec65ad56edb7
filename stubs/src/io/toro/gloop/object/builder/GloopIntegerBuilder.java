// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopInteger;

/** Builds a {@link GloopInteger}. */
public class GloopIntegerBuilder extends GloopObjectBuilder<GloopInteger> {

	private GloopIntegerBuilder(String name) {
		super(new GloopInteger(name));
	}

	public static GloopIntegerBuilder New(String name) {
		return new GloopIntegerBuilder(name);
	}
}
