package com.alteren.osmobile.communication;

/**
 * Callback handed to DataTransferManager.serviceAction by the caller of a service.
 */
public interface ServiceCallBackInterface {
}
