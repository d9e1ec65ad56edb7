// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.math.BigDecimal;
import java.math.BigInteger;

/** A Gloop bigInteger number. */
public class GloopBigInteger extends GloopNumber<BigInteger> {

	public GloopBigInteger(String name) {
		super(name, "bigInteger", BigInteger.class, BigDecimal::toBigIntegerExact);
	}
}
