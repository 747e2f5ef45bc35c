/*
 * Stand-in for the com.lvc.database ORM library, which no package registry serves.
 */
package com.lvc.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is the table's primary key. With autoIncrement the database assigns it on insert.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
    boolean autoIncrement() default false;
}
