// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object.property;

import java.math.BigDecimal;
import java.util.function.Function;

/** A Gloop number with optional minimum and maximum. */
public abstract class GloopNumber<T extends Number> extends GloopChoicesObject<T> {

	private final Function<BigDecimal, T> fromDecimal;
	private T min;
	private T max;

	protected GloopNumber(String name, String type, Class<T> typeClass, Function<BigDecimal, T> fromDecimal) {
		super(name, type, typeClass);
		this.fromDecimal = fromDecimal;
	}

	public T getMin() {
		return min;
	}

	public void setMin(Number min) {
		this.min = min == null ? null : convert(min);
	}

	public T getMax() {
		return max;
	}

	public void setMax(Number max) {
		this.max = max == null ? null : convert(max);
	}

	@Override
	protected T convert(Object value) {
		Class<T> type = getTypeClass();
		try {
			if (value instanceof Character) {
				value = (int) (Character) value;
			}
			if (type.isInstance(value)) {
				return type.cast(value);
			}
			if ((value instanceof Double || value instanceof Float) && (type == Double.class || type == Float.class)) {
				double d = ((Number) value).doubleValue();
				return type.cast(type == Double.class ? (Object) d : (Object) (float) d);
			}
			if (value instanceof Number || value instanceof String) {
				String text = value.toString().trim();
				return text.isEmpty() ? null : fromDecimal.apply(new BigDecimal(text));
			}
		} catch (ArithmeticException | NumberFormatException e) {
			throw new IllegalArgumentException("Not a valid " + getType() + ": " + value, e);
		}
		throw new IllegalArgumentException("Not a valid " + getType() + ": " + value);
	}
}
