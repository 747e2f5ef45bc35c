/*
 * Stand-in for the com.lvc.database ORM library, which no package registry serves.
 */
package com.lvc.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is stored as a BLOB holding its Java serialized form.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SaveAsBytes {
}
