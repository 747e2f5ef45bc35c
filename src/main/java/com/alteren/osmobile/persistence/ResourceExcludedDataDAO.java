/*
 * Persists ResourceExcludedData records through BaseDAOOS, reached through a lazily created shared
 * instance from getInstance. Besides plain save and delete, it reads and deletes records by
 * idMetadata. findByIdMetadata returns null rather than an empty list when nothing matches, and
 * listIdMetadata groups the table by idMetadata so each id appears in one row.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.model.resourceDynamic.ResourceExcludedData;

import java.util.List;

public class ResourceExcludedDataDAO extends BaseDAOOS<ResourceExcludedData> implements ResourceExcludedDataRepository {

    private static volatile ResourceExcludedDataDAO instance;

    public ResourceExcludedDataDAO(Context context) {
        super(context);
    }

    public static ResourceExcludedDataDAO getInstance(Context context){
        if(instance == null){
            // The shared instance keeps the first context passed in; later calls ignore their
            // argument once it exists.
            instance = new ResourceExcludedDataDAO(context);
        }
        return instance;
    }

    @Override
    public Class<ResourceExcludedData> getEntityClass() {
        return ResourceExcludedData.class;
    }

    @Override
    public void delete(ResourceExcludedData entityToDelete) {
        super.delete(entityToDelete);
    }

    @Override
    public long save(ResourceExcludedData entityToSave) {
        return super.save(entityToSave);
    }

    @Override
    public List<ResourceExcludedData> findByIdMetadata(Long idMetadata) {
        List<ResourceExcludedData> listData = getElements("idMetadata = ?", new String[]{String.valueOf(idMetadata)});
        return listData.isEmpty() ? null : listData;
    }

    @Override
    public void deleteByIdMetadata(Long idMetadata) {
        delete("idMetadata = ?", new String[]{String.valueOf(idMetadata)});
    }

    @Override
    public List<ResourceExcludedData> listIdMetadata() {
        return getElementsRawQuery("SELECT * FROM ResourceExcludedData GROUP BY idMetadata", null);
    }
}
