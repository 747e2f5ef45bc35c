/*
 * Asks the server, in one blocking POST, which service requests, request types, shared requests
 * and parameter versions have changed. getInfo serializes the given TaskInfoRequest and reads the
 * stored Authentication for both the base URL and the company header. It posts the body and
 * deserializes the reply into the nested InfoResult. Any exception on that path is printed and
 * replaced by a fresh InfoResult, so callers always get an object and can tell a failed call only
 * by its default values.
 */
package com.alteren.osmobile.communication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.communication.basics.WebServiceComun;
import com.alteren.osmobile.communication.requests.TaskInfoRequest;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Serviço que verifica as atualizações do servidor.
 */
public class RestWebserviceGetInfo extends WebServiceComun {

    /**
     * Relative path joined to the stored server URL with no separator added.
     */
    private static final String TASK_INFO_URL = "ServiceRequest/GetInfo";

    /**
     * Returns the server's InfoResult. When any step throws, including the company lookup on a
     * missing stored authentication, it returns a default one instead: null arrays, a false flag
     * and status 0.
     */
    public InfoResult getInfo(TaskInfoRequest taskInfoRequest) {
        try {
            String data = getSerializer().toJson(taskInfoRequest);
            // Read fresh on each call; the same object supplies the company header and the base
            // URL.
            Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
            Map<String, String> header = new HashMap<>();
            // A fixed protocol version of 2, the company code turned into text by string
            // concatenation, a text/plain body type and a JSON reply.
            header.put("X-PrimeBuilder-Version", "2");
            header.put("X-Company", authentication.getCompany() + "");
            header.put("Content-Type", "text/plain");
            header.put("Accept", "application/json");
            // The inherited helper returns the whole response body as a string, so this call waits
            // for the reply before parsing it.
            String result = sendDataPOSTWithHeaders(getBaseUrl(authentication) + TASK_INFO_URL, data, header);
            return getSerializer().toObject(result, InfoResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            return new InfoResult();
        }
    }

    /**
     * Yields the stored URL, or null when there is no authentication or its URL is the empty
     * string.
     */
    private static String getBaseUrl(Authentication auth) {
        return auth != null && !auth.getUrl().equals("") ? auth.getUrl() : null;
    }

    /**
     * Server reply bound by the JSON serializer. Every array starts as null, so a key the server
     * leaves out stays null and callers must check before iterating. Each annotation renames the
     * whole property, so the getter and setter of that field use the server key as well.
     */
    public static class InfoResult {

        /**
         * Unannotated and package-private, so it binds through its getter and setter under the key
         * authenticationStatus.
         */
        int authenticationStatus;

        private String[] metadata = null;

        // ServiceRequests
        @JsonProperty("newServiceRequests")
        private int[] newInstanceNumbers = null;
        @JsonProperty("lockedServiceRequests")
        private int[] lockedInstanceNumbers = null;
        @JsonProperty("removedServiceRequests")
        private int[] removedInstanceNumbers = null;
        @JsonProperty("canceledServiceRequests")
        private int[] canceledInstanceNumbers = null;

        /**
         * The four request-type arrays from here down are separate server lists: new menu entries,
         * types to update, new types and types to remove.
         */
        @JsonProperty("newMenuServiceRequestTypes")
        private int[] navigationModelNumbers = null;
        @JsonProperty("serviceRequestTypesToUpdate")
        private int[] updateModelNumbers = null;
        @JsonProperty("newServiceRequestTypes")
        private int[] newModelNumbers = null;
        @JsonProperty("serviceRequestTypesToRemove")
        private int[] removeModelNumbers = null;

        /**
         * Defaults to false, so a reply without hasNewParametersVersion, and the fallback result,
         * both report no parameter update.
         */
        @JsonProperty("hasNewParametersVersion")
        private boolean hasParameterUpdate = false;

        // SharedServiceRequests
        @JsonProperty("newSharedServiceRequests")
        private int[] newSharedTasks = null;
        @JsonProperty("removedSharedServiceRequests")
        private int[] removedSharedTasks = null;

        public int getAuthenticationStatus() {
            return authenticationStatus;
        }

        public void setAuthenticationStatus(int authenticationStatus) {
            this.authenticationStatus = authenticationStatus;
        }

        public String[] getMetadata() {
            return metadata;
        }

        public void setMetadata(String[] metadata) {
            this.metadata = metadata;
        }

        public int[] getNewInstanceNumbers() {
            return newInstanceNumbers;
        }

        public void setNewInstanceNumbers(int[] newInstanceNumbers) {
            this.newInstanceNumbers = newInstanceNumbers;
        }

        public int[] getLockedInstanceNumbers() {
            return lockedInstanceNumbers;
        }

        public void setLockedInstanceNumbers(int[] lockedInstanceNumbers) {
            this.lockedInstanceNumbers = lockedInstanceNumbers;
        }

        public int[] getRemovedInstanceNumbers() {
            return removedInstanceNumbers;
        }

        public void setRemovedInstanceNumbers(int[] removedInstanceNumbers) {
            this.removedInstanceNumbers = removedInstanceNumbers;
        }

        public int[] getCanceledInstanceNumbers() {
            return canceledInstanceNumbers;
        }

        public void setCanceledInstanceNumbers(int[] canceledInstanceNumbers) {
            this.canceledInstanceNumbers = canceledInstanceNumbers;
        }

        public int[] getNavigationModelNumbers() {
            return navigationModelNumbers;
        }

        public void setNavigationModelNumbers(int[] navigationModelNumbers) {
            this.navigationModelNumbers = navigationModelNumbers;
        }

        public int[] getUpdateModelNumbers() {
            return updateModelNumbers;
        }

        public void setUpdateModelNumbers(int[] updateModelNumbers) {
            this.updateModelNumbers = updateModelNumbers;
        }

        public int[] getNewModelNumbers() {
            return newModelNumbers;
        }

        public void setNewModelNumbers(int[] newModelNumbers) {
            this.newModelNumbers = newModelNumbers;
        }

        public int[] getRemoveModelNumbers() {
            return removeModelNumbers;
        }

        public void setRemoveModelNumbers(int[] removeModelNumbers) {
            this.removeModelNumbers = removeModelNumbers;
        }

        /**
         * Jackson strips the is prefix, giving the property hasParameterUpdate; this matches the
         * annotated field, so the getter also uses the key hasNewParametersVersion.
         */
        public boolean isHasParameterUpdate() {
            return hasParameterUpdate;
        }

        public void setHasParameterUpdate(boolean hasParameterUpdate) {
            this.hasParameterUpdate = hasParameterUpdate;
        }

        public int[] getNewSharedTasks() {
            return newSharedTasks;
        }

        public void setNewSharedTasks(int[] newSharedTasks) {
            this.newSharedTasks = newSharedTasks;
        }

        public int[] getRemovedSharedTasks() {
            return removedSharedTasks;
        }

        public void setRemovedSharedTasks(int[] removedSharedTasks) {
            this.removedSharedTasks = removedSharedTasks;
        }
    }
}
