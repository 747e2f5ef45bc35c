/*
 * Stand-in for the com.lvc.database ORM library, which no package registry serves.
 */
package com.lvc.database;

import java.io.Serializable;

/**
 * Marks a class whose instances are stored as rows of a table named after the class.
 */
public interface EntitiePersistable extends Serializable {
}
