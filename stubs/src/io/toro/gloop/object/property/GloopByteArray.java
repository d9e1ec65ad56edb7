// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

/** A Gloop byte array; text is read as Base64 (or, if it is not Base64, as UTF-8) and written as Base64. */
public class GloopByteArray extends GloopObject<byte[]> {

	public GloopByteArray(String name) {
		super(name, "byte[]", byte[].class);
	}

	@Override
	protected byte[] convert(Object value) {
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		if (value instanceof String) {
			try {
				return Base64.getDecoder().decode(((String) value).trim());
			} catch (IllegalArgumentException e) {
				return ((String) value).getBytes(StandardCharsets.UTF_8);
			}
		}
		if (value instanceof Collection) {
			Collection<?> items = (Collection<?>) value;
			byte[] bytes = new byte[items.size()];
			int i = 0;
			for (Object item : items) {
				if (!(item instanceof Number)) {
					throw new IllegalArgumentException("Not a valid byte: " + item);
				}
				bytes[i++] = ((Number) item).byteValue();
			}
			return bytes;
		}
		throw new IllegalArgumentException("Not a valid byte array: " + value);
	}
}
