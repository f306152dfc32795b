// Stand-in for the host's com.talmetra.cejournal.annotation.CEMember: working replacement (marks a field the scene journal saves).
package com.talmetra.cejournal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CEMember
{
}
