package com.alteren.osmobile.model.resourceDynamic;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;

import java.util.HashMap;
import java.util.List;

/**
 * Rows removed on the device from the dynamic resource of schema idMetadata, kept until they are
 * reported to the server.
 */
public class ResourceExcludedData implements EntitiePersistable {

    private static final long serialVersionUID = 1780350916548120536L;

    @PrimaryKey(autoIncrement = true)
    private Long id;
    private Long idMetadata;
    @SaveAsBytes
    private List<HashMap<String, String>> data;

    public ResourceExcludedData() {
    }

    public ResourceExcludedData(Long idMetadata, List<HashMap<String, String>> data) {
        this.idMetadata = idMetadata;
        this.data = data;
    }

    public Long getIdMetadata() {
        return idMetadata;
    }

    public List<HashMap<String, String>> getData() {
        return data;
    }
}
