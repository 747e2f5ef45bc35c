package com.alteren.osmobile.model;

import java.io.Serializable;

/**
 * Extra named value of a customer.
 */
public class AdditionalField implements Serializable {

    private static final long serialVersionUID = -8106725190235377349L;

    /**
     * Type of a field whose value is the server code of a resource.
     */
    public static final int DATA_TYPE_RECURSO = 7;

    private String name;
    private String value;
    private int type;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
