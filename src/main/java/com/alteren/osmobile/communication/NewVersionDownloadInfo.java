package com.alteren.osmobile.communication;

/**
 * Reply of Security/CheckLastVersion about the latest application version.
 */
public class NewVersionDownloadInfo {
}
