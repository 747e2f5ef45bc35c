/*
 * Uploads the pending mobile tasks and, from the reply, deletes the tasks the server lists.
 * serialize fetches the current authentication from its repository on each call and writes the
 * authentication block followed by the task array. deserialize only stores the returned long ids.
 * afterDeserialize then passes them to the task repository for deletion. That order matters:
 * running afterDeserialize before deserialize would hand null to delete.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.communication.BaseHttpListener;
import com.alteren.osmobile.communication.OSSerializable;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.MobileTask;
import com.alteren.osmobile.persistence.AuthenticationRepository;
import com.alteren.osmobile.persistence.MobileTaskRepository;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MobileInstanceRequest extends BaseHttpListener implements OSSerializable {

    /**
     * The initial empty list is replaced by the constructor argument, so the list sent is the
     * caller's own.
     */
    private List<MobileTask> mobileTasks = new ArrayList<>();
    private long[] mobileInstanceIds;
    private AuthenticationRepository authenticationRepository;
    private MobileTaskRepository mobileTaskRepository;

    public MobileInstanceRequest(List<MobileTask> mobileTasks, AuthenticationRepository authenticationRepository,
                                 MobileTaskRepository mobileTaskRepository) {
        this.mobileTasks = mobileTasks;
        this.authenticationRepository = authenticationRepository;
        this.mobileTaskRepository = mobileTaskRepository;
    }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = new DataOutputStream(buffer);
            try {
                // Credentials are read at serialize time rather than at construction, so a request
                // built earlier still sends the latest stored authentication.
                Authentication authentication = authenticationRepository.retrieveAuthentication();
                RequestAuthentication requestAuthentication = RequestAuthentication.createNewInstance(authentication);
                stream.write(requestAuthentication.serialize());
                // The task array follows the authentication block directly, and its layout is set
                // by SerializationUtil.serializeArray.
                stream.write(SerializationUtil.serializeArray(mobileTasks));
                return buffer.toByteArray();
            } finally {
                stream.close();
            }
        } finally {
            buffer.close();
        }
    }

    @Override
    public void deserialize(DataInputStream stream) throws IOException {
        // Only the id array is read here; persistence is deferred to afterDeserialize.
        mobileInstanceIds = SerializationUtil.deserializeLongArray(stream);
    }

    @Override
    public void afterDeserialize() {
        treatMobileInstanceResponse(mobileInstanceIds);
    }

    public long[] getMobileInstanceIds() {
        return mobileInstanceIds;
    }

    /**
     * Removes from local storage exactly the tasks whose ids the server returned; ids with no
     * matching task are left to the repository's delete.
     */
    private void treatMobileInstanceResponse(long[] mobileInstanceIds) {
        mobileTaskRepository.delete(mobileInstanceIds);
    }
}
