// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/** A Gloop string with optional minimum and maximum length. */
public class GloopString extends GloopChoicesObject<String> {

	private Integer minLength;
	private Integer maxLength;

	public GloopString(String name) {
		super(name, "string", String.class);
	}

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	protected String convert(Object value) {
		if (value instanceof Map || value instanceof Collection) {
			throw new IllegalArgumentException("Not a valid string: " + value);
		}
		return value instanceof Date ? GloopFormats.formatDate((Date) value) : String.valueOf(value);
	}
}
