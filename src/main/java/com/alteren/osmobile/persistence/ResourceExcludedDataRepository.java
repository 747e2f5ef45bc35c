/*
 * Contract for keeping removed dynamic-resource rows: saving and deleting entries, finding or
 * deleting those of one schema id, and listing entries through listIdMetadata.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.resourceDynamic.ResourceExcludedData;

import java.util.List;

public interface ResourceExcludedDataRepository {

    public long save(ResourceExcludedData excludedData);

    public void delete(ResourceExcludedData excludedData);

    public List<ResourceExcludedData> findByIdMetadata(Long idMetadata);

    public void deleteByIdMetadata(Long idMetadata);

    public List<ResourceExcludedData> listIdMetadata();
}
