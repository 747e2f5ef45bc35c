/*
 * Persists ResourceMetadataSchema records through BaseDAOOS and treats name as a unique key on
 * save. An existing schema with the same name has its data removed through
 * ResourceDataCardFacade.deleteData and its row deleted before the new one is written. Lookups by
 * name return the first match or null, and retrieveMetadataVersion maps each stored schema id to
 * its version string.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.model.resourceDynamic.ResourceMetadataSchema;
import com.alteren.osmobile.util.ResourceDataCardFacade;

import java.util.HashMap;
import java.util.List;

public class ResourceMetadataSchemaDAO extends BaseDAOOS<ResourceMetadataSchema> implements ResourceMetadataSchemaRepository {

    private static volatile ResourceMetadataSchemaDAO instance;

    public ResourceMetadataSchemaDAO(Context context) {
        super(context);
    }

    public static ResourceMetadataSchemaDAO getInstance(Context context){
        if(instance == null){
            instance = new ResourceMetadataSchemaDAO(context);
        }
        return instance;
    }

    @Override
    public Class<ResourceMetadataSchema> getEntityClass() {
        return ResourceMetadataSchema.class;
    }

    @Override
    public long save(ResourceMetadataSchema entityToSave) {
        // Only the first match is removed: its data goes first, then its row, and then the new
        // schema is saved.
        List<ResourceMetadataSchema> list = getElements("name = ?", new String[]{entityToSave.getName()});
        if(!list.isEmpty()) {
            ResourceMetadataSchema resourceToDeleteData = list.get(0);
            ResourceDataCardFacade.deleteData(resourceToDeleteData);
            delete(resourceToDeleteData);
        }
        return super.save(entityToSave);
    }

    @Override
    public ResourceMetadataSchema findResourceByName(String name) {
        List<ResourceMetadataSchema> schemas = getElements("name = ?", new String[]{name});
        return schemas.isEmpty() ? null : schemas.get(0);
    }

    @Override
    public List<ResourceMetadataSchema> getAll() {
        return getAllElements();
    }

    @Override
    public HashMap<Long, String> retrieveMetadataVersion() {
        HashMap<Long, String> metadataVersions = new HashMap<>();
        List<ResourceMetadataSchema> schemas = getAll();
        for(ResourceMetadataSchema schema : schemas){
            // A later schema with the same id overwrites the earlier entry in the map.
            metadataVersions.put(schema.getId(), schema.getVersion());
        }
        return metadataVersions;
    }
}
