// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a Gloop input (method parameter) or the output (method) of a code service. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.METHOD })
public @interface GloopParameter {

	/** The comments. */
	String value() default "";

	/** The property name, for the output. */
	String name() default "";

	String defaultValue() default "";

	boolean allowNull() default true;

	String[] choices() default {};

	boolean allowOtherValues() default false;

	boolean allowExtraProperties() default false;
}
