/*
 * Calls three availability endpoints by HTTP GET through VolleyFacade, and the result goes to the
 * given listener. Each URL is the stored Authentication's base URL plus a path and query string.
 * createHeaders adds the company id and a Basic authorization built from the stored login and
 * password, and ChangeAvailabilityData builds the query for the change request.
 */
package com.alteren.osmobile.communication;

import android.util.Base64;

import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RestWebServiceAvailability {

    private static final String URL_IS_AVAILABLE = "Availability/IsAvailable/";
    private static final String URL_GET_REASONS = "Availability/GetReasons/";
    private static final String URL_SET_AVAILABILITY = "Availability/SetAvailability/";

    private static final String UTF_8 = "UTF-8";
    private static final String USER_NAME_PARAM = "?userName=";
    private static final String AVAILABLE_PARAM = "&available=";
    private static final String REASON_DESCRIPTION_PARAM = "&reasonDescription=";
    private static final String JUSTIFICATION_PARAM = "&justification=";

    /**
     * Holds the query fields for changeAvailability; toString yields
     * "?userName=...&available=...&reasonDescription=...&justification=..." with available written
     * as true or false.
     */
    public static class ChangeAvailabilityData {
        private String userName;
        private boolean available;
        private String reasonDescription;
        private String justification;

        /**
         * userName, reason and justification are URL-encoded.
         */
        public ChangeAvailabilityData(String userName, boolean available, String reasonDescription, String justification) {
            this.userName = encodeURLUtf8(userName);
            this.available = available;
            this.reasonDescription = encodeURLUtf8(reasonDescription);
            this.justification = encodeURLUtf8(justification);
        }

        @Override
        public String toString() {
            return USER_NAME_PARAM + userName + AVAILABLE_PARAM + available
                    + REASON_DESCRIPTION_PARAM + reasonDescription + JUSTIFICATION_PARAM + justification;
        }

        /**
         * URLEncoder turns spaces into '+' and reserved characters into %XX, so "no signal"
         * becomes "no+signal"; if encoding throws, the stack trace is printed and the input comes
         * back unchanged.
         */
        public static String encodeURLUtf8(String spaceStringToEncode) {
            try {
                spaceStringToEncode = URLEncoder.encode(spaceStringToEncode, UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return spaceStringToEncode;
        }
    }

    private static final String X_COMPANY = "X-Company";
    private static final String AUTHORIZATION = "Authorization";
    private static final String BASIC = "Basic ";

    public static void isAvailable(HttpResponseListener<String> responseListener) {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        // The login is encoded here because it goes straight into the query, unlike the values
        // ChangeAvailabilityData encodes itself.
        VolleyFacade.sendDataGET(getBaseUrl(authentication) + URL_IS_AVAILABLE + USER_NAME_PARAM + ChangeAvailabilityData.encodeURLUtf8(authentication.getUserLogin()), responseListener, createHeaders());
    }

    public static void getReasons(HttpResponseListener<String> responseListener) {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        VolleyFacade.sendDataGET(getBaseUrl(authentication) + URL_GET_REASONS, responseListener, createHeaders());
    }

    public static void changeAvailability(ChangeAvailabilityData changeAvailabilityData, HttpResponseListener<String> responseListener) {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        VolleyFacade.sendDataGET(getBaseUrl(authentication) + URL_SET_AVAILABILITY + changeAvailabilityData.toString(), responseListener, createHeaders());
    }

    /**
     * Returns null when there is no stored authentication or its URL is empty, otherwise the
     * stored URL as is, to which the endpoint paths are appended.
     */
    private static String getBaseUrl(Authentication authentication) {
        if(authentication == null || authentication.getUrl().equals("")) return null;
        return authentication.getUrl();
    }

    /**
     * Reads the authentication again on each call; the Authorization value is "Basic " plus base64
     * of "login:password", and NO_WRAP keeps it free of line breaks so it stays one header line.
     */
    private static Map<String, String> createHeaders() {
        Map<String, String> headers = new HashMap<>();

        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();

        headers.put(X_COMPANY, String.valueOf(authentication.getCompany().intValue()));

        String userHash = authentication.getUserLogin() + ":" + authentication.getUserPassword();
        headers.put(AUTHORIZATION, BASIC + Base64.encodeToString(userHash.getBytes(), Base64.NO_WRAP));

        return headers;
    }
}
