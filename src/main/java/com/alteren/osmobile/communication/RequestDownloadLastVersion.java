package com.alteren.osmobile.communication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.model.Authentication;

/**
 * Body of Security/CheckLastVersion: the login, whose Authentication holds the installed version.
 */
public class RequestDownloadLastVersion {
    @JsonProperty("Authentication")
    private Authentication authentication;

    public RequestDownloadLastVersion(Authentication authentication) {
        this.authentication = authentication;
    }
}
