/*
 * Requests one workflow model by its number and fills a Workflow from the reply. serialize sends
 * the authentication block and then the model number as an int. deserialize reads the fields in a
 * fixed order straight into the Workflow created at construction. As a result, getWorkflow returns
 * an unfilled object until a response has been read. isSerializationTwo delegates to that same
 * Workflow.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.communication.BaseHttpListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Workflow;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ModelRequest extends BaseHttpListener {

    private Workflow workflow = new Workflow();
    private int modelNumber;
    private Authentication authenticationCredencials;
    public ModelRequest(int modelNumber, Authentication authenticationCredencials) {
        this.modelNumber = modelNumber;
        this.authenticationCredencials = authenticationCredencials;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = new DataOutputStream(buffer);
            try {
                stream.write(RequestAuthentication.createNewInstance(authenticationCredencials).serialize());
                stream.writeInt(modelNumber);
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
        try {
            // The read order must match the sender: int number, UTF name, two booleans for GPS and
            // navigation, int version, a length-prefixed byte array, then the options map.
            workflow.setNumber(stream.readInt());
            workflow.setName(stream.readUTF());
            workflow.setUseGps(stream.readBoolean());
            workflow.setNavigation(stream.readBoolean());
            workflow.setVersion(stream.readInt());
            // The model text arrives as raw bytes rather than writeUTF, so it is not bound by
            // writeUTF's 65535-byte limit.
            workflow.setWorkflowString(deserializeModelString(stream));
            workflow.setOptions(SerializationUtil.deserializeHashMap(stream));
        } finally {
            // The stream is closed even if a read fails partway, which leaves the Workflow holding
            // only the fields read so far.
            stream.close();
        }
    }

    private String deserializeModelString(DataInputStream stream) throws IOException {
        byte[] array = SerializationUtil.deserializeByteArray(stream);
        // The bytes are decoded with the platform default charset, because no charset is named.
        return new String(array);
    }

    @Override
    public String toString() {
        return "ModelRequest [model=" + workflow + ", modelNumber=" + modelNumber
                + ", authenticationRepository=" + authenticationCredencials + "]";
    }

    public boolean isSerializationTwo() {
        return workflow.isSerializationTwo();
    }
}
