/*
 * Stand-in for the com.lvc.database ORM library, which no package registry serves.
 */
package com.lvc.database;

/**
 * Unchecked failure of a database operation, carrying the original exception as its cause.
 */
public class AndroidDataBaseException extends RuntimeException {

    public AndroidDataBaseException(Exception cause, String message) {
        super(message, cause);
    }
}
