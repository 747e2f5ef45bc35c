/*
 * Reads the stored login only to find the server address, writes the request as JSON and posts it
 * through the inherited sendDataPOST, which maps the reply onto Parameter.
 */
package com.alteren.osmobile.communication;

import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.requests.ParameterRequest;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Parameter;
import com.alteren.osmobile.persistence.RepositoryFactory;

/**
 * Fetches the configuration parameters: POST BASE + "Parameter/Get" with the ParameterRequest JSON
 * ({"RequestAuthentication":{..},"Version":int}); the reply is the Parameter JSON object.
 */
public class RestWebServiceParameter extends WebServiceBase {

    private static final String URL_PARAMETER = "Parameter/Get";

    public Parameter retrieveParameter(ParameterRequest parameterRequest) {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        String data = DataSerializer.getInstance().toJson(parameterRequest);
        // LoginActivity saves the URL ending in "/", so the path is appended directly.
        return sendDataPOST(getBaseUrl(authentication) + URL_PARAMETER, data, Parameter.class);
    }

    private static String getBaseUrl(Authentication authentication) {
        // A missing login or an empty URL yields null as the base.
        if (authentication == null || authentication.getUrl().equals("")) return null;
        return authentication.getUrl();
    }
}
