/*
 * Builds a Jackson-mapped body that reports which resources the device holds. Server codes are
 * mapped to versions in one map for binary resources and another for JSON resources. The body also
 * carries the credentials and the device's local time as a formatted string.
 */
package com.alteren.osmobile.communication.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Resource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ResourceInfoRequest {

    /**
     * The literal T separates date from time, and Z appends a numeric zone offset such as -0300.
     */
    private static final String DATE_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ssZ";

    @JsonProperty("MobileResourceCodeAndVersionCollection")
    private HashMap<String, Integer> resourceCodeAndVersion = new HashMap<>();
    @JsonProperty("MobileResourceCodeAndVersionCollectionJson")
    private HashMap<String, Integer> resourceJsonCodeAndVersion = new HashMap<>();
    /**
     * Each request gets its own formatter, so the SimpleDateFormat instance is never shared across
     * requests.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_ISO);
    @JsonProperty("requestAuthentication")
    private Authentication authenticationCredentials;
    @JsonProperty("deviceDateTime")
    private String currentTime;

    public ResourceInfoRequest(List<Resource> resources, List<Resource> resourcesJson,
                               Authentication authentication) {
        for (Resource resource : resources) {
            // Keys are server codes, so two resources with the same code collapse into one entry
            // holding the later one's version.
            resourceCodeAndVersion.put(resource.getServerCode(), resource.getVersion());
        }
        for (Resource resource : resourcesJson) {
            resourceJsonCodeAndVersion.put(resource.getServerCode(), resource.getVersion());
        }
        this.authenticationCredentials = authentication;
        // The time is formatted once, at construction, in the JVM's default time zone.
        this.currentTime = simpleDateFormat.format(new Date());
    }
}
