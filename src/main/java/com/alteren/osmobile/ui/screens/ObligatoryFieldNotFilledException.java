package com.alteren.osmobile.ui.screens;

/**
 * Thrown when a required list step is confirmed without a value.
 */
public class ObligatoryFieldNotFilledException extends Exception {

    private static final long serialVersionUID = 1L;
}
