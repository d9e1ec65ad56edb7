package io.toro.coder.help;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose String constants are the ids of the help contexts of a plug-in.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface HelpContextConstants
{
	/**
	 * @return the id of the plug-in whose help contexts the constants name
	 */
	String pluginId();
}
