// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/** A Gloop long number. */
public class GloopLong extends GloopNumber<Long> {

	public GloopLong(String name) {
		super(name, "long", Long.class, BigDecimal::longValueExact);
	}
}
