// Stand-in for the host's org.corebounce.caf.AdaptableField: working replacement (runtime annotation read by AdaptableHelper).
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field, or a getter/setter pair sharing one name, as an editable property of its object. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface AdaptableField
{
	String name();

	/** Sort key of the field among its object's fields. */
	String prefix() default "";

	String tooltip() default "";

	double min() default Double.NEGATIVE_INFINITY;

	double max() default Double.POSITIVE_INFINITY;

	Flags.Flag[] flags() default {};

	/** For list fields: the row adapter making one table row per element. */
	@SuppressWarnings("rawtypes")
	Class<? extends org.corebounce.adapters.RowAdapter> rowadapter() default org.corebounce.adapters.RowAdapter.class;

	/** For list fields: the table's column titles. */
	String[] columns() default {};
}
