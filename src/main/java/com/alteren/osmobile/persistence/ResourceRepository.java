/*
 * Declares the storage operations for Resource records: saving one record, a list or a resource
 * version, saving together with JSON content read from a stream, deleting records or only their
 * JSON by server codes, and reading records back, with separate reads for those with and without
 * JSON format or one by server code.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.Resource;

import java.io.DataInputStream;
import java.util.List;

public interface ResourceRepository {

    public long save(Resource resource);

    public void save(List<Resource> resources);

    public long saveResourceVersion(Resource resource);

    public long saveWithJsonFile(Resource resource, DataInputStream data);

    public void deleteResourceByServerCodes(String[] serverCodes);

    public void deleteResourceJsonByServerCodes(String[] serverCodes);

    public List<Resource> retrieveAll();

    public List<Resource> retrieveAllWithoutJsonFormat();

    public List<Resource> retrieveAllWithJsonFormat();

    public Resource findResourceByServerCode(String serverCode);
}
