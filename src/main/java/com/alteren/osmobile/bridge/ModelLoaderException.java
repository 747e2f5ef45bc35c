package com.alteren.osmobile.bridge;

/**
 * Thrown by ModelLoader when a legacy model text cannot be turned into a workflow. The parse
 * error is the cause.
 */
public class ModelLoaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ModelLoaderException(Exception cause) {
        super(cause);
    }
}
