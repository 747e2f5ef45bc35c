/*
 * Unchecked exception that keeps the causing exception in its own rootCause field, apart from the
 * standard cause.
 */
package com.alteren.osmobile.kernel;

public class WorkflowLoaderException extends RuntimeException {
	  
	private static final long serialVersionUID = -9007527510329520206L;

	private Throwable rootCause;
	  
	public WorkflowLoaderException() {}
	  
	public WorkflowLoaderException(Exception cause, String msg) {
		super(msg);
		this.rootCause = cause;
	}

	public WorkflowLoaderException(Exception cause) {
		// The message is copied from the cause, and the cause is not passed to super.
		super(cause.getMessage());
		this.rootCause = cause;
	}

	public Throwable getRootCause() {
		
		return this.rootCause;
	}
}
