package com.alteren.osmobile.ui.grid.component;

/**
 * Thrown when a form is confirmed with required fields still empty.
 */
public class FieldsNotFilledException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
