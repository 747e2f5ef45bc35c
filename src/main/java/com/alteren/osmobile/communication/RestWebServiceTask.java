package com.alteren.osmobile.communication;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.taskcontrol.PrimeAndroidAppException;

/**
 * Picks a shared task for the user: POST BASE + "ServiceRequest/Pick" with
 * {"RequestAuthentication":{..},"ServiceRequestId":int}; the reply is {"status":int}.
 */
public class RestWebServiceTask extends WebServiceBase {

    private static final String URL_PICK_TASK = "ServiceRequest/Pick";

    public static class PickTaskRequest {
        @JsonProperty("RequestAuthentication")
        private Authentication authentication;
        @JsonProperty("ServiceRequestId")
        private int taskNumber;

        public PickTaskRequest(Authentication authentication, int taskNumber) {
            this.authentication = authentication;
            this.taskNumber = taskNumber;
        }
    }

    /**
     * 0 success, 1 other user, 2 inactive, 3 locked, 4 excluded, 5 unexpected failure,
     * 6 authentication failure.
     */
    public static class PickTaskResult {
        private int status;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    /**
     * A failed call, or an unreadable reply, is reported as a failure to connect.
     */
    public PickTaskResult pickTaskAction(int taskNumber) throws PrimeAndroidAppException {
        Authentication authentication = RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
        String data = DataSerializer.getInstance().toJson(new PickTaskRequest(authentication, taskNumber));
        try {
            return sendDataPOST(authentication.getUrl() + URL_PICK_TASK, data, PickTaskResult.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new PrimeAndroidAppException(R.string.fail_to_connect_server);
        }
    }
}
