/*
 * Stored as one row per change. resourceName is a plain column, and the row list is serialized
 * into a single blob because of SaveAsBytes, so the whole list is written and read back as one
 * value. The no-argument constructor lets the reflective DAO rebuild rows, and the other
 * constructor fills both fields.
 */
package com.alteren.osmobile.model.resourceDynamic;

import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;
import com.lvc.database.annotation.SaveAsBytes;

import java.util.HashMap;
import java.util.List;

/**
 * Rows a script set on a dynamic resource, kept until they are sent to the server.
 */
public class JSChangedData implements EntitiePersistable {

    private static final long serialVersionUID = -4497318862001585021L;

    @PrimaryKey(autoIncrement = true)
    private Long id;
    private String resourceName;
    @SaveAsBytes
    private List<HashMap<String, String>> data;

    public JSChangedData() {
    }

    public JSChangedData(String resourceName, List<HashMap<String, String>> data) {
        this.resourceName = resourceName;
        this.data = data;
    }

    public String getResourceName() {
        return resourceName;
    }

    public List<HashMap<String, String>> getData() {
        return data;
    }
}
