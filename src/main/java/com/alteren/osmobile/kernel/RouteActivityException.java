/*
 * Signals a failed route. The no-argument form carries the route_not_found resource, which
 * BasicStep shows via getMessageFromResource.
 */
package com.alteren.osmobile.kernel;

import com.alteren.osmobile.R;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;

public class RouteActivityException extends PrimeAndroidAppException {

	private static final long serialVersionUID = 1L;
	
	public RouteActivityException(String message) {
		super(message);
	}
	
	public RouteActivityException() {
		super(R.string.route_not_found);
	}

}
