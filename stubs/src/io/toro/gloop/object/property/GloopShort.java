// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/** A Gloop short number. */
public class GloopShort extends GloopNumber<Short> {

	public GloopShort(String name) {
		super(name, "short", Short.class, BigDecimal::shortValueExact);
	}
}
