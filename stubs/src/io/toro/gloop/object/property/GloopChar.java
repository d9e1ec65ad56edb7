// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

/** A Gloop character with optional minimum and maximum. */
public class GloopChar extends GloopChoicesObject<Character> {

	private Character min;
	private Character max;

	public GloopChar(String name) {
		super(name, "character", Character.class);
	}

	public Character getMin() {
		return min;
	}

	public void setMin(Character min) {
		this.min = min;
	}

	public Character getMax() {
		return max;
	}

	public void setMax(Character max) {
		this.max = max;
	}

	@Override
	protected Character convert(Object value) {
		if (value instanceof Character) {
			return (Character) value;
		}
		if (value instanceof String && ((String) value).length() <= 1) {
			return ((String) value).isEmpty() ? null : ((String) value).charAt(0);
		}
		if (value instanceof Number && ((Number) value).intValue() >= Character.MIN_VALUE
				&& ((Number) value).intValue() <= Character.MAX_VALUE) {
			return (char) ((Number) value).intValue();
		}
		throw new IllegalArgumentException("Not a valid character: " + value);
	}
}
