// Stand-in for the host's org.corebounce.script.ScriptArgument: working replacement (runtime annotation read by the start's script binding).
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names and documents a script method's parameter; a defaultValue makes it optional. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument
{
	String name();

	String description() default "";

	/** Value.NONE: the argument is required; else the text of its default (Value.NULL, Value.FALSE). */
	String defaultValue() default Value.NONE;

	/** The default values an argument can name. */
	final class Value
	{
		public static final String NONE = "";
		public static final String NULL = "None";
		public static final String FALSE = "False";
	}
}
