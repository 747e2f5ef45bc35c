/*
 * Contract for saving, deleting and listing resource schemas and finding one by name, plus
 * retrieveMetadataVersion, which returns a map from Long keys to String values.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;

import java.util.HashMap;
import java.util.List;

public interface ResourceMetadataSchemaRepository {

    public long save(ResourceMetadataSchema schema);

    public void delete(ResourceMetadataSchema schema);

    public ResourceMetadataSchema findResourceByName(String name);

    public List<ResourceMetadataSchema> getAll();

    public HashMap<Long, String> retrieveMetadataVersion();
}
