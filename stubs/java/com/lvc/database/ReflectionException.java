/*
 * Stand-in for the com.lvc.database ORM library, which no package registry serves.
 */
package com.lvc.database;

/**
 * Raised when an entity class cannot be mapped to a table.
 */
public class ReflectionException extends Exception {

    public ReflectionException(String message) {
        super(message);
    }
}
