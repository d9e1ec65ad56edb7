package io.toro.coder.core;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Constants shared by the TORO Coder core
 */
public final class CoderCoreConstants
{
	// The class names of the boxed types of the Java primitives
	public static final Set<String> BOXED_PRIMITIVES = ImmutableSet.of(
		Boolean.class.getName(),
		Byte.class.getName(),
		Character.class.getName(),
		Short.class.getName(),
		Integer.class.getName(),
		Long.class.getName(),
		Float.class.getName(),
		Double.class.getName());

	/**
	 * Not instantiable. The set is immutable and holds the eight boxed types, not Void.
	 */
	private CoderCoreConstants()
	{
	}
}
