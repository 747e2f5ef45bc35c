package com.alteren.osmobile.model.resourceDynamic;

import java.util.List;

/**
 * Answer of the metadata synchronization: authentication status and resource schemas.
 */
public class ResponseResource {

    private int authenticationStatus;
    private List<ResourceMetadataSchema> resources;

    public void setAuthenticationStatus(int authenticationStatus) {
        this.authenticationStatus = authenticationStatus;
    }

    public void setResources(List<ResourceMetadataSchema> resources) {
        this.resources = resources;
    }
}
