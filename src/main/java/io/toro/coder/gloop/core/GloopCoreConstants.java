package io.toro.coder.gloop.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.toro.gloop.object.property.GloopModel;

/**
 * Constants of TORO Coder's Gloop support: display labels of the Gloop object and step types.
 */
public interface GloopCoreConstants
{
	/** The names Gloop gives a meaning of its own: no property may take them. */
	Set<String> GLOOP_KEYWORDS = ImmutableSet.of("$gloopIndex", "$gloopCount", "$gloopException", "$gloopIterate",
		"$gloopWhile", "$gloopParent", "$gloopService", "$gloopAll");

	/** Display labels of Gloop objects, keyed by the Java class of their values. */
	Map<Class<?>, String> GLOOP_OBJ_CLASS_TO_LABEL = new ImmutableMap.Builder<Class<?>, String>()
		.put(String.class, "String")
		.put(CharSequence.class, "String")
		.put(GloopModel.class, "Model")
		.put(Boolean.class, "Boolean")
		.put(Byte.class, "Byte")
		.put(Short.class, "Short")
		.put(Integer.class, "Integer")
		.put(Long.class, "Long")
		.put(Float.class, "Float")
		.put(Double.class, "Double")
		.put(BigDecimal.class, "Big Decimal")
		.put(BigInteger.class, "Big Integer")
		.put(Character.class, "Character")
		.put(byte[].class, "Byte Array")
		.put(Date.class, "Date")
		.put(Object.class, "Object")
		.build();

	/** Display labels of Gloop objects, keyed by their type names. */
	Map<String, String> GLOOP_OBJ_TYPE_TO_LABEL = new ImmutableMap.Builder<String, String>()
		.put("string", "String")
		.put("charSequence", "String")
		.put("model", "Model")
		.put("boolean", "Boolean")
		.put("byte", "Byte")
		.put("short", "Short")
		.put("int", "Integer")
		.put("integer", "Integer")
		.put("long", "Long")
		.put("float", "Float")
		.put("double", "Double")
		.put("bigDecimal", "Big Decimal")
		.put("bigInteger", "Big Integer")
		.put("character", "Character")
		.put("byte[]", "Byte Array")
		.put("date", "Date")
		.put("object", "Object")
		.build();

	/** Display labels of Gloop steps, keyed by their type names. */
	Map<String, String> STEP_TYPE_LABEL = new ImmutableMap.Builder<String, String>()
		.put("map", "Map")
		.put("fork", "Fork")
		.put("block", "Block")
		.put("iterate", "Iterate")
		.put("while", "While")
		.put("break", "Break")
		.put("gloovy", "Gloovy")
		.put("concurrent", "Concurrent")
		.put("random", "Random")
		.put("invokeCode", "Invoke Code")
		.put("invokeGloop", "Invoke Gloop")
		.put("invokeFlux", "Invoke Flux")
		.put("mapline", "Map Line")
		.put("set", "Set Expression")
		.build();
}
