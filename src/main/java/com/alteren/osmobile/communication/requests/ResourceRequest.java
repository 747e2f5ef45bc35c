/*
 * Fetches resources by server code and stores them locally. serialize sends the authentication
 * block and the code array. deserialize builds a list of Resource objects with their byte content.
 * afterDeserialize then persists that list. A resource coded CustomerResource is handled apart:
 * its content is parsed into Customer records that replace every stored customer, and it is pulled
 * out of the list so that only its version is saved, with empty content. deserialize must run
 * before afterDeserialize, since a null list makes the customer lookup throw.
 */
package com.alteren.osmobile.communication.requests;

import com.alteren.osmobile.communication.BaseHttpListener;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.model.Resource;
import com.alteren.osmobile.persistence.CustomerRepository;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.ResourceRepository;
import com.alteren.osmobile.util.ResourceUtil;
import com.alteren.osmobile.util.SerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResourceRequest extends BaseHttpListener {

    /**
     * Null until deserialize assigns the parsed list.
     */
    private List<Resource> resources = null;

    private String[] resourceCodes;
    private Authentication authenticationCredencials;

    public ResourceRequest(String[] resourceCode, Authentication authenticationCredencials) {
        this.resourceCodes = resourceCode;
        this.authenticationCredencials = authenticationCredencials;
    }

    public List<Resource> getResources() {
        return resources;
    }

    @Override
    public void afterDeserialize() {
        treatNewResources(resources);
    }

    @Override
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = new DataOutputStream(buffer);
            try {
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
        resources = deserializeResourcesArray(stream);
    }

    private List<Resource> deserializeResourcesArray(DataInputStream stream) throws IOException {
        int qntResources = stream.readInt();
        // The count presizes the list, and a negative count throws IllegalArgumentException from
        // the ArrayList constructor.
        List<Resource> resources = new ArrayList<>(qntResources);
        for (int i = 0; i < qntResources; i++) {
            Resource resource = new Resource();
            resource.setServerCode(stream.readUTF());
            resource.setVersion(stream.readInt());
            resource.setType(stream.readByte());
            resource.setEditable(stream.readBoolean());
            resource.setDepletable(stream.readBoolean());
            resource.setJsonFormat(false);
            // Unlike the JSON variant, the content is read here as a length-prefixed byte array
            // and kept in memory.
            resource.setByteContent(SerializationUtil.deserializeByteArray(stream));
            resources.add(resource);
        }
        return resources;
    }

    private void treatNewResources(List<Resource> resources) {
        ResourceRepository resourceRepository = RepositoryFactory.getInstance().createResourceRepository();
        // Only the first resource with the customer code is handled; any later duplicate stays in
        // the list and is saved like an ordinary resource.
        Resource resourceCustomer = getResourceCustomer(resources);
        if (resourceCustomer != null) {
            saveCustomers(resourceCustomer);
            // The customer resource is removed before save(resources) runs, so its full content is
            // never stored as a resource.
            resources.remove(resourceCustomer);
            // The previous CustomerResource record is deleted first, so saveResourceVersion writes
            // a fresh record instead of adding to an old one.
            resourceRepository.deleteResourceByServerCodes(new String[]{"CustomerResource"});
            Resource resource = new Resource();
            resource.setVersion(resourceCustomer.getVersion());
            resource.setServerCode(resourceCustomer.getServerCode());
            resource.setByteContent(new byte[0]);
            resource.setJsonFormat(false);
            // Only the server code and version are kept, with empty content, because the data
            // itself now lives in the customer table.
            resourceRepository.saveResourceVersion(resource);
        }
        resourceRepository.save(resources);
    }

    private Resource getResourceCustomer(List<Resource> resources) {
        for (Resource resource : resources) {
            // The comparison is exact and case-sensitive, and a resource with a null server code
            // throws NullPointerException here.
            if (resource.getServerCode().equals("CustomerResource"))
                return resource;
        }
        return null;
    }

    private void saveCustomers(Resource resourceCustomers) {
        if (resourceCustomers == null)
            return;

        CustomerRepository customerRepository = RepositoryFactory.getInstance().createCustomerRepository();
        // Every stored customer is deleted before any parsing, so a parse failure below leaves the
        // table empty.
        customerRepository.deleteAllCustomers();
        // The resource content is turned into text, ResourceUtil splits it into option strings,
        // and DataSerializer maps each string to one Customer.
        List<String> listOptions = ResourceUtil.getListOptions(resourceCustomers.getStringData());
        List<Customer> customerList = new ArrayList<>();
        for (String option : listOptions) {
            customerList.add(DataSerializer.getInstance().toObject(option, Customer.class));
        }
        customerRepository.saveCustomers(customerList);
    }
}
