// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/** A Gloop float number. */
public class GloopFloat extends GloopNumber<Float> {

	public GloopFloat(String name) {
		super(name, "float", Float.class, BigDecimal::floatValue);
	}
}
