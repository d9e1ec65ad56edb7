package io.toro.coder.ui.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.function.Function;

/**
 * Checks text typed for values: each {@code validate..} method answers an error message, or null when the text is
 * valid.
 */
public final class ValidationUtil
{
	/**
	 * Only these types can be parsed; for any other type, toNumber answers null.
	 */
	private static final Map<Class<?>, Function<String, Number>> PARSERS = Map.of(
		Integer.class, Integer::valueOf,
		Long.class, Long::valueOf,
		Short.class, Short::valueOf,
		Byte.class, Byte::valueOf,
		Float.class, Float::valueOf,
		Double.class, Double::valueOf,
		BigInteger.class, BigInteger::new,
		BigDecimal.class, BigDecimal::new);

	private static final Map<Class<?>, String> TYPE_NAMES = Map.of(
		Integer.class, "integer", //$NON-NLS-1$
		Long.class, "long", //$NON-NLS-1$
		Short.class, "short", //$NON-NLS-1$
		Byte.class, "byte", //$NON-NLS-1$
		Float.class, "float", //$NON-NLS-1$
		Double.class, "double", //$NON-NLS-1$
		BigInteger.class, "big integer", //$NON-NLS-1$
		BigDecimal.class, "big decimal"); //$NON-NLS-1$

	private ValidationUtil()
	{
	}

	/**
	 * @return whether value is a decimal int
	 */
	public static boolean isInteger(String value)
	{
		// The text is trimmed, so " 42 " is an integer, while "1e3", "0x1F" and "2147483648" are
		// not.
		return toNumber(Integer.class, value) != null;
	}

	/**
	 * @return whether value is an absolute URL of a known protocol
	 */
	public static boolean isValidURL(String value)
	{
		if (value == null || value.isBlank())
		{
			return false;
		}
		try
		{
			// Surrounding spaces are allowed.
			URI uri = new URI(value.trim());
			// isAbsolute comes first because toURL throws IllegalArgumentException on a relative
			// URI. toURL fails for protocols the JVM has no handler for.
			return uri.isAbsolute() && uri.toURL() != null;
		}
		catch (URISyntaxException | MalformedURLException | IllegalArgumentException e)
		{
			return false;
		}
	}

	/**
	 * @param type Integer, Long, Short, Byte, Float, Double, BigInteger or BigDecimal
	 * @return value parsed as a number of type, null when it is not one
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Number> T toNumber(Class<T> type, String value)
	{
		Function<String, Number> parser = PARSERS.get(type);
		// An unknown type or null text answers null rather than throwing.
		if (parser == null || value == null)
		{
			return null;
		}
		try
		{
			// Overflow, such as Byte "128", also throws NumberFormatException and so answers null.
			// Float and Double also accept "NaN", "Infinity" and a trailing f or d.
			return (T) parser.apply(value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * @param allowNull whether an empty value (null) is valid
	 * @param min the least valid value, null for no bound
	 * @param max the greatest valid value, null for no bound
	 */
	public static String validateNumber(String value, Class<? extends Number> type, Number min, Number max,
		boolean allowNull)
	{
		// Only null and "" count as empty. Blank text such as "  " is trimmed to "" and reported
		// as not a number.
		if (value == null || value.isEmpty())
		{
			return allowNull ? null : "Null value not allowed"; //$NON-NLS-1$
		}
		Number number = toNumber(type, value);
		if (number == null)
		{
			// A type without a name is reported as a "number".
			return "Not a valid " + TYPE_NAMES.getOrDefault(type, "number"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Value and bounds are compared as BigDecimal, so bounds can be any Number type. For
		// example, Double "0.5" with an Integer max of 1 is valid.
		BigDecimal decimal = toBigDecimal(number);
		if (decimal == null)
		{
			// NaN and infinities have no bounds
			return null;
		}
		// Max is checked first, so when min exceeds max, the max message wins.
		if (max != null && decimal.compareTo(toBigDecimal(max)) > 0)
		{
			return "Value must be <= " + max; //$NON-NLS-1$
		}
		if (min != null && decimal.compareTo(toBigDecimal(min)) < 0)
		{
			return "Value must be >= " + min; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * @param min the least valid character, null for no bound
	 * @param max the greatest valid character, null for no bound
	 */
	public static String validateChar(String value, Character min, Character max)
	{
		// Must be exactly one UTF-16 unit, so a character outside the BMP, which takes two units,
		// is rejected.
		if (value == null || value.length() != 1)
		{
			return "Not a valid character"; //$NON-NLS-1$
		}
		char c = value.charAt(0);
		// Compared by UTF-16 code.
		if (min != null && c < min)
		{
			return "Minimum value is " + min; //$NON-NLS-1$
		}
		if (max != null && c > max)
		{
			return "Maximum value is " + max; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * @param minLength the least valid length, null or -1 for no bound
	 * @param maxLength the greatest valid length, null or -1 for no bound
	 */
	public static String validateString(String value, Integer minLength, Integer maxLength)
	{
		if (value == null)
		{
			return "Null is not a valid string"; //$NON-NLS-1$
		}
		if (minLength != null && minLength != -1 && value.length() < minLength)
		{
			// %,d groups digits with the default locale's separator, e.g. "1,000".
			return String.format("Minimum length is %,d", minLength); //$NON-NLS-1$
		}
		if (maxLength != null && maxLength != -1 && value.length() > maxLength)
		{
			return String.format("Maximum length is %,d", maxLength); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Valid are {@code true} and {@code false}, in any case
	 */
	public static String validateBoolean(String value)
	{
		// Not trimmed, so " true" is invalid; null is invalid too.
		return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? null : "Not a valid boolean"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns null for NaN and the infinities.
	 */
	private static BigDecimal toBigDecimal(Number number)
	{
		if (number instanceof BigDecimal decimal)
		{
			return decimal;
		}
		if (number instanceof BigInteger integer)
		{
			return new BigDecimal(integer);
		}
		if (number instanceof Double || number instanceof Float)
		{
			// A Float is widened first, so 0.1f becomes 0.10000000149011612.
			double d = number.doubleValue();
			// valueOf uses the shortest decimal form of the double, so 0.1 stays 0.1 rather than
			// its full binary expansion.
			return Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
		}
		// Integer, Long, Short and Byte convert exactly; any other Number type loses its fraction
		// here.
		return BigDecimal.valueOf(number.longValue());
	}
}
