// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.math.BigDecimal;

/** A Gloop byte number. */
public class GloopByte extends GloopNumber<Byte> {

	public GloopByte(String name) {
		super(name, "byte", Byte.class, BigDecimal::byteValueExact);
	}
}
