/*
 * Answers whether a string is a valid URL or a valid value of a given number type, char, string or
 * date, and checks numbers against optional bounds. Every validate method returns null when the
 * input is acceptable and a short user-facing message otherwise. validateNumber tests that the
 * text parses as the requested type, parses it again and passes the boxed value to validateBounds,
 * which picks its comparison from that value's runtime class. toNumber uses the same type dispatch
 * but returns the parsed value, or null.
 */
package io.toro.coder.gloop.ui.util;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import io.toro.gloop.object.property.GloopDate;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class ValidationUtil {
	private ValidationUtil() {
	}

	/**
	 * Only checks that java.net.URL accepts the string, which needs a protocol with an installed
	 * handler such as http or file; no connection is opened.
	 */
	public static boolean isValidUri(String uri) {
		try {
			new URL(uri);
			return true;
		} catch (MalformedURLException ex) {
			return false;
		}
	}

	public static boolean isDouble(String value) {
		Double d = Doubles.tryParse(value);
		return d != null ? true : false;
	}

	public static boolean isFloat(String value) {
		Float d = Floats.tryParse(value);
		return d != null ? true : false;
	}

	/**
	 * Overflow counts as invalid: "9223372036854775808", one past Long.MAX_VALUE, makes parseLong
	 * throw, so this returns false.
	 */
	public static boolean isLong(String value) {
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static boolean isInteger(String value) {
		Integer integer = Ints.tryParse(value);
		return integer != null ? true : false;
	}

	public static boolean isShort(String value) {
		try {
			Short.parseShort(value);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static boolean isByte(String value) {
		try {
			Byte.parseByte(value);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static boolean isBigDecimal(String value) {
		try {
			 new BigDecimal(value);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static boolean isBigInteger(String value) {
		try {
			 new BigInteger(value);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * An empty string stands for no value and is accepted only when allowNull is set; val must not
	 * be null, since isEmpty is called on it. A type not listed here falls through to null and is
	 * accepted unchecked. Example: "42" as Integer with min 0 and max 10 parses, exceeds 10 and
	 * yields "Value must be <= 10", while "300" as Byte fails to parse and yields "Not a valid
	 * byte".
	 */
	public static String validateNumber(String val, Class<? extends Number> type, Number min, Number max,
			boolean allowNull) {
		if (val.isEmpty()) {
			return allowNull ? null : "Null value not allowed";
		}

		if (type == Integer.class) {
			return isInteger(val) ? validateBounds(Ints.tryParse(val), min, max) : "Not a valid integer";
		}

		if (type == Long.class) {
			return isLong(val) ? validateBounds(Long.parseLong(val), min, max) : "Not a valid long";
		}

		if (type == Float.class) {
			return isFloat(val) ? validateBounds(Floats.tryParse(val), min, max) : "Not a valid float";
		}

		if (type == Double.class) {
			return isDouble(val) ? validateBounds(Doubles.tryParse(val), min, max) : "Not a valid double";
		}

		if (type == Short.class) {
			return isShort(val) ? validateBounds(Short.parseShort(val), min, max) : "Not a valid short";
		}

		if (type == Byte.class) {
			return isByte(val) ? validateBounds(Byte.parseByte(val), min, max) : "Not a valid byte";
		}

		if (type == BigDecimal.class) {
			return isBigDecimal(val) ? validateBounds(new BigDecimal(val), min, max) : "Not a valid big decimal";
		}

		if (type == BigInteger.class) {
			return isBigInteger(val) ? validateBounds(new BigInteger(val), min, max) : "Not a valid big integer";
		}

		return null;
	}

	/**
	 * Bounds are read through n's own Number accessor, so they are narrowed to n's type and should
	 * lie inside its range; for the big types they are cast and must be the same class as n. With
	 * both bounds null any n passes, even null. Max is tested before min, so when both fail the
	 * max message wins. A NaN passes, because every comparison with NaN is false.
	 */
	public static String validateBounds(Number n, Number min, Number max) {
		if (min == null && max == null) return null;
		if (n == null) return "Not a number";
		
		@SuppressWarnings("unchecked")
		Class<? extends Number> type = (Class<? extends Number>) n.getClass();

		if (type == Integer.class) {
			if (max != null && n.intValue() > max.intValue()) {
				return getOutofBoundMessage(true, min, max);
			} else if (min != null && n.intValue() < min.intValue()) {
				return getOutofBoundMessage(false, min, max);
			}
		} else if (type == Long.class) {
			if (max != null && n.longValue() > max.longValue()) {
				return getOutofBoundMessage(true, min, max);
			} else if (min != null && n.longValue() < min.longValue()) {
				return getOutofBoundMessage(false, min, max);
			}
		} else if (type == Float.class) {
			if (max != null && n.floatValue() > max.floatValue()) {
				return getOutofBoundMessage(true, min, max);
			} else if (min != null && n.floatValue() < min.floatValue()) {
				return getOutofBoundMessage(false, min, max);
			}
		} else if (type == Double.class) {
			if (max != null && n.doubleValue() > max.doubleValue()) {
				return getOutofBoundMessage(true, min, max);
			} else if (min != null && n.doubleValue() < min.doubleValue()) {
				return getOutofBoundMessage(false, min, max);
			}
		} else if (type == Short.class) {
			if (max != null && n.shortValue() > max.shortValue()) {
				return getOutofBoundMessage(true, min, max);
			} else if (min != null && n.shortValue() < min.shortValue()) {
				return getOutofBoundMessage(false, min, max);
			}
		} else if (type == Byte.class) {
			if (max != null && n.byteValue() > max.byteValue()) {
				return getOutofBoundMessage(true, min, max);
			} else if (min != null && n.byteValue() < min.byteValue()) {
				return getOutofBoundMessage(false, min, max);
			}
		} else if (type == BigDecimal.class && n instanceof BigDecimal) {
			BigDecimal b = (BigDecimal)n;
			
			if (max != null && b.compareTo((BigDecimal)max)>0) {
				return getOutofBoundMessage(true, min, max);
			} else if (min != null && b.compareTo((BigDecimal)min)<0) {
				return getOutofBoundMessage(false, min, max);
			}
		} else if (type == BigInteger.class && n instanceof BigInteger) {
			BigInteger b = (BigInteger)n;
			
			if (max != null && b.compareTo((BigInteger)max)>0) {
				return getOutofBoundMessage(true, min, max);
			} else if (min != null && b.compareTo((BigInteger)min)<0) {
				return getOutofBoundMessage(false, min, max);
			}
		}
		
		return null;
	}

	/**
	 * Returns null when the text does not parse or the type is none of the eight listed. The Guava
	 * tryParse branches return null themselves, while the Short, Byte and big-number constructors
	 * throw NumberFormatException, which is caught below.
	 */
	public static <T extends Number> T toNumber(Class<T> type, String val) {
		try {
			if (type == Integer.class) {
				return (T) Ints.tryParse(val);
			}

			if (type == Long.class) {
				return (T) Longs.tryParse(val);
			}

			if (type == Float.class) {
				return (T) Floats.tryParse(val);
			}

			if (type == Double.class) {
				return (T) Doubles.tryParse(val);
			}

			if (type == Short.class) {
				return (T) new Short(val);
			}

			if (type == Byte.class) {
				return (T) new Byte(val);
			}

			if (type == BigDecimal.class) {
				return (T) new BigDecimal(val);
			}

			if (type == BigInteger.class) {
				return (T) new BigInteger(val);
			}

			return null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * val must be exactly one UTF-16 char, so "" or "ab" fails even without bounds. Bounds are
	 * inclusive char-code limits: "a" with min 'b' gives "Minimun value is b".
	 */
	public static String validateChar(String val, Character min, Character max) {
		if (val.length() != 1) { return "Not a valid character"; }

		if (min == null && max == null) return null;

		char c = val.charAt(0);

		if (min != null && c < min) { return "Minimun value is " + min; }
		if (max != null && c > max) { return "Maximum value is " + max; }

		return null;
	}
	
	/**
	 * A null or -1 bound is ignored. The %,d pattern groups digits by the default locale, so a
	 * maxLength of 1000 reads "Maximum length is 1,000" in English locales.
	 */
	public static String validateString(String val, Integer minLength, Integer maxLength) {
		if (val == null) return  "Null is not a valid string";
		
		int length = val.length();
		
		if (minLength!=null && length < minLength && minLength != -1) {
			return String.format("Minimum length is %,d", minLength);
		}
		
		if (maxLength!=null && length > maxLength && maxLength != -1) {
			return String.format("Maximum length is %,d", maxLength);
		}

		return null;
	}
	
	/**
	 * Any exception from parseVal counts as an invalid date; the accepted format is decided by
	 * gloopDate.
	 */
	public static String validateDate(GloopDate gloopDate, String val) {
		try {
			gloopDate.parseVal(val);
			return null;
		} catch (Exception e) {
			return "Not a valid date";
		}
	}

	private static String getOutofBoundMessage(boolean greater, Number min, Number max) {
		return "Value must be " + (greater ? "<= " + max : " >= " + min);
	}
}
