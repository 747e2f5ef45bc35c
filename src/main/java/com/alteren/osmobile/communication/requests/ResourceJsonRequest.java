/*
 * Requests a single resource in JSON form and stores it while the reply is being read. serialize
 * sends the authentication block and a one-element code array. The reply is a count followed by a
 * header for each resource, and each header is followed by content that the repository reads
 * directly from the stream. Saving therefore happens inside deserialize, which is why
 * afterDeserialize has nothing to do.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.communication.BaseHttpListener;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.ResourceRepository;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ResourceJsonRequest extends BaseHttpListener {
    private String resourceCode;
    private Authentication authenticationCredencials;

    public ResourceJsonRequest(String resourceCode, Authentication authenticationCredencials) {
        this.resourceCode = resourceCode;
        this.authenticationCredencials = authenticationCredencials;
    }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = new DataOutputStream(buffer);
            try {
                // The single code is wrapped in an array, so the request keeps the same array
                // layout that serializeArray produces for several codes.
                String[] resourceCodes = new String[]{resourceCode};
                stream.write(RequestAuthentication.createNewInstance(authenticationCredencials).serialize());
                stream.write(SerializationUtil.serializeArray(resourceCodes));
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
        deserializeResourcesArray(stream);
    }

    private void deserializeResourcesArray(DataInputStream stream) throws IOException {
        // A count of zero, or any negative count, skips the loop and saves nothing.
        int qntResources = stream.readInt();
        ResourceRepository resourceRepository = RepositoryFactory.getInstance().createResourceRepository();
        for (int i = 0; i < qntResources; i++) {
            Resource resource = new Resource();
            resource.setServerCode(stream.readUTF());
            resource.setVersion(stream.readInt());
            resource.setType(stream.readByte());
            resource.setEditable(stream.readBoolean());
            resource.setDepletable(stream.readBoolean());
            // The resource is flagged as JSON with empty byte content, because its body goes to a
            // file through saveWithJsonFile instead of being held in memory.
            resource.setJsonFormat(true);
            resource.setByteContent(new byte[0]);
            // saveWithJsonFile must consume exactly this resource's content from the stream;
            // otherwise the next iteration's readUTF starts at the wrong offset.
            resourceRepository.saveWithJsonFile(resource, stream);
        }
    }

    @Override
    public void afterDeserialize() {
        //empty
    }
}
