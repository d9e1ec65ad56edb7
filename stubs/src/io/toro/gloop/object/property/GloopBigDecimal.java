// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/** A Gloop bigDecimal number. */
public class GloopBigDecimal extends GloopNumber<BigDecimal> {

	public GloopBigDecimal(String name) {
		super(name, "bigDecimal", BigDecimal.class, d -> d);
	}
}
