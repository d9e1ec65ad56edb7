// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/** A Gloop double number. */
public class GloopDouble extends GloopNumber<Double> {

	public GloopDouble(String name) {
		super(name, "double", Double.class, BigDecimal::doubleValue);
	}
}
