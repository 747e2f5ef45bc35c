/*
 * Holds the answer about the latest application version: an authentication status code and a
 * version string, which stay 0 and null until their setters run.
 */
package com.alteren.osmobile.communication;

/**
 * Reply of Security/CheckLastVersion about the latest application version.
 */
public class NewVersionDownloadInfo {

    private int authenticationStatus;
    private String version;

    public int getAuthenticationStatus() {
        return authenticationStatus;
    }

    public void setAuthenticationStatus(int authenticationStatus) {
        this.authenticationStatus = authenticationStatus;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
