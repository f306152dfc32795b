// Stand-in for the host's com.talmetra.cejournal.annotation.CEContainer: working replacement (marks a class the scene journal saves).
package com.talmetra.cejournal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A class whose @CEMember fields the scene journal saves; read back through its (CEJournal) constructor. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CEContainer
{
}
