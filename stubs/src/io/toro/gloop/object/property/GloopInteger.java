// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/** A Gloop integer number. */
public class GloopInteger extends GloopNumber<Integer> {

	public GloopInteger(String name) {
		super(name, "integer", Integer.class, BigDecimal::intValueExact);
	}
}
