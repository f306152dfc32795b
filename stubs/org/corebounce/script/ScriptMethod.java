// Stand-in for the host's org.corebounce.script.ScriptMethod: working replacement (runtime annotation read by the start's script binding).
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method callable from Python as ce.&lt;name&gt;(...). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod
{
	String name();

	String description() default "";

	String returnDescription() default "";

	/** Non-empty: the method is deprecated, with this note. */
	String deprecated() default "";
}
