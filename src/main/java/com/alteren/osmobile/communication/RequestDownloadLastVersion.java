package com.alteren.osmobile.communication;

/**
 * Body of Security/CheckLastVersion.
 */
public class RequestDownloadLastVersion {
}
