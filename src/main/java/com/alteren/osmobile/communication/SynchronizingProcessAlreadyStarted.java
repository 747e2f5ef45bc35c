package com.alteren.osmobile.communication;

import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;

/**
 * Thrown when a visible synchronization is asked for while another one is running.
 */
public class SynchronizingProcessAlreadyStarted extends PrimeAndroidAppException {
}
