// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopString;

/** Builds a {@link GloopString}. */
public class GloopStringBuilder extends GloopObjectBuilder<GloopString> {

	private GloopStringBuilder(String name) {
		super(new GloopString(name));
	}

	public static GloopStringBuilder New(String name) {
		return new GloopStringBuilder(name);
	}
}
