/*
 * Implements JSChangeDataRepository entirely through the inherited BaseDAOOS.save, whose signature
 * matches. A new JSChangedData, whose id is null, is inserted with its row list as one blob, and
 * the new row id is returned. getInstance keeps one instance once it is created.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.model.resourceDynamic.JSChangedData;

public class JSChangedDataDAO extends BaseDAOOS<JSChangedData> implements JSChangeDataRepository {

    private static volatile JSChangedDataDAO instance;

    private JSChangedDataDAO(Context context) {
        super(context);
    }

    public static JSChangedDataDAO getInstance(Context context) {
        if (instance == null) {
            instance = new JSChangedDataDAO(context);
        }
        return instance;
    }

    @Override
    public Class<JSChangedData> getEntityClass() {
        return JSChangedData.class;
    }
}
