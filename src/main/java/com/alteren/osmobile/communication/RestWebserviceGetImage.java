/*
 * Fetches one transition photo in a single blocking call. getImage reads the stored login, wraps
 * it with the transition id in an ImageRequest, serializes that to JSON and posts it through the
 * inherited sendDataPOST, which sends the headers of getHeaders and returns the raw body text.
 */
package com.alteren.osmobile.communication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.communication.basics.HttpConnectionException;
import com.alteren.osmobile.communication.basics.WebServiceComun;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;

import org.apache.http.message.BasicHeader;

/**
 * Photo of a history transition: POST BASE + "v2/transition/getimage" with
 * {"Authentication":{..},"TransitionId":int}; the reply body is the image as plain Base64 text.
 */
public class RestWebserviceGetImage extends WebServiceComun {

    private static final String URL_GET_IMAGE = "v2/transition/getimage";

    private static RestWebserviceGetImage instance;

    /**
     * Created lazily on the first call, then reused for every later caller.
     */
    public static RestWebserviceGetImage getInstance() {
        if (instance == null) {
            instance = new RestWebserviceGetImage();
        }
        return instance;
    }

    public static class ImageRequest {
        @JsonProperty("Authentication")
        private Authentication authentication;
        @JsonProperty("TransitionId")
        private int transitionId;

        public ImageRequest(Authentication authentication, int transitionId) {
            this.authentication = authentication;
            this.transitionId = transitionId;
        }
    }

    /**
     * The returned String is the body text as received; a network failure or a status of 400 or
     * more is raised as HttpConnectionException.
     */
    public String getImage(int transitionId) throws HttpConnectionException {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        String data = getSerializer().toJson(new ImageRequest(authentication, transitionId));
        // The stored URL is used as the prefix with no separator added, so it must end where the
        // path begins.
        return sendDataPOST(authentication.getUrl() + URL_GET_IMAGE, data);
    }

    @Override
    public BasicHeader[] getHeaders() {
        BasicHeader[] headers = new BasicHeader[2];
        headers[0] = new BasicHeader("Content-type", "application/json");
        // Asks for plain text instead of JSON, because the body is the Base64 text and not a JSON
        // document.
        headers[1] = new BasicHeader("Accept", "text/plain");
        return headers;
    }
}
