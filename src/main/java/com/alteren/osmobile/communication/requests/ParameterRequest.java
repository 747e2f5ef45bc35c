/*
 * Carries credentials and the locally stored parameter version as a Jackson-mapped body, under the
 * JSON names RequestAuthentication and Version. The empty constructor lets Jackson create
 * instances.
 */
package com.alteren.osmobile.communication.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.ParameterRepository;

public class ParameterRequest {

    @JsonProperty("RequestAuthentication")
    private Authentication authenticationCredencials;
    @JsonProperty("Version")
    private int version;

    public ParameterRequest() {
        //empty
    }

    public ParameterRequest(ParameterRepository parameterDao, Authentication authenticationCredencials) {
        this.authenticationCredencials = authenticationCredencials;
        // The version is read from the stored parameter once, at construction, so later changes to
        // the stored parameter are not reflected.
        this.version = parameterDao.retrieveParameter().getVersion();
    }
}
