// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares a Gloop input (method parameter) or the output (method) as a Gloop-doc string (see GloopObject#getGloopDocString()). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.METHOD })
public @interface GloopObjectParameter {

	String value();
}
