// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.object;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import io.toro.gloop.object.property.GloopBigDecimal;
import io.toro.gloop.object.property.GloopBigInteger;
import io.toro.gloop.object.property.GloopBoolean;
import io.toro.gloop.object.property.GloopByte;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopChar;
import io.toro.gloop.object.property.GloopDate;
import io.toro.gloop.object.property.GloopDouble;
import io.toro.gloop.object.property.GloopFloat;
import io.toro.gloop.object.property.GloopInteger;
import io.toro.gloop.object.property.GloopLong;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.object.property.GloopShort;
import io.toro.gloop.object.property.GloopString;

/**
 * Makes new Gloop objects by type name ({@code "string"}, {@code "int"}/{@code "integer"}, {@code "long"},
 * {@code "short"}, {@code "byte"}, {@code "float"}, {@code "double"}, {@code "bigDecimal"}, {@code "bigInteger"},
 * {@code "boolean"}, {@code "character"}, {@code "date"}, {@code "byte[]"}, {@code "object"}, {@code "model"}) or by
 * Java class (name). Other classes give an {@code object} property naming the class.
 */
public final class GloopObjectRegistry {

	private static final Map<String, Function<String, GloopObject<?>>> BY_TYPE = new LinkedHashMap<>();
	private static final Map<Class<?>, String> CLASS_TO_TYPE = new HashMap<>();

	static {
		register(GloopString::new, "string", String.class, CharSequence.class);
		register(GloopString::new, "charSequence");
		register(GloopBoolean::new, "boolean", Boolean.class, boolean.class);
		register(GloopByte::new, "byte", Byte.class, byte.class);
		register(GloopShort::new, "short", Short.class, short.class);
		register(GloopInteger::new, "integer", Integer.class, int.class);
		register(GloopInteger::new, "int");
		register(GloopLong::new, "long", Long.class, long.class);
		register(GloopFloat::new, "float", Float.class, float.class);
		register(GloopDouble::new, "double", Double.class, double.class);
		register(GloopBigDecimal::new, "bigDecimal", BigDecimal.class);
		register(GloopBigInteger::new, "bigInteger", BigInteger.class);
		register(GloopChar::new, "character", Character.class, char.class);
		register(GloopChar::new, "char");
		register(GloopDate::new, "date", Date.class);
		register(GloopByteArray::new, "byte[]", byte[].class);
		register(GloopObjectObject::new, "object", Object.class);
		register(GloopModel::new, "model", GloopModel.class);
	}

	private GloopObjectRegistry() {
	}

	private static void register(Function<String, GloopObject<?>> factory, String type, Class<?>... classes) {
		BY_TYPE.put(type, factory);
		for (Class<?> type2 : classes) {
			CLASS_TO_TYPE.put(type2, type);
			BY_TYPE.putIfAbsent(type2.getName(), factory);
		}
	}

	/** A new Gloop object for a Java class; subclasses of {@link Date} are dates, unknown classes {@code object}s. */
	public static GloopObject<?> getRegisteredObject(Class<?> type, String name) {
		String typeName = CLASS_TO_TYPE.get(type);
		if (typeName == null && Date.class.isAssignableFrom(type)) {
			typeName = "date";
		}
		if (typeName == null) {
			GloopObjectObject object = new GloopObjectObject(name);
			object.setObjectClassName(type.getName());
			return object;
		}
		return BY_TYPE.get(typeName).apply(name);
	}

	/** A new, unnamed Gloop object of a type, see {@link #getRegisteredObjectByType(String, String)}. */
	public static GloopObject<?> getRegisteredObjectByType(String type) {
		return getRegisteredObjectByType(type, null);
	}

	/**
	 * A new Gloop object of a Gloop type name or Java class name (e.g. {@code "int"}, {@code "java.lang.String"});
	 * a qualified name of another class gives an {@code object} property naming it.
	 *
	 * @throws IllegalArgumentException for an unknown unqualified type name
	 */
	public static GloopObject<?> getRegisteredObjectByType(String type, String name) {
		Function<String, GloopObject<?>> factory = type == null ? null : BY_TYPE.get(type);
		if (factory != null) {
			return factory.apply(name);
		}
		if (type == null || type.indexOf('.') < 0) {
			throw new IllegalArgumentException("Unknown Gloop type: " + type);
		}
		try {
			return getRegisteredObject(Class.forName(type, false, GloopObjectRegistry.class.getClassLoader()), name);
		} catch (ClassNotFoundException | LinkageError e) {
			GloopObjectObject object = new GloopObjectObject(name);
			object.setObjectClassName(type);
			return object;
		}
	}
}
