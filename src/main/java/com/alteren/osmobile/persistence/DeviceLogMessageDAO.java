/*
 * Stores DeviceLogMessage rows using all of the reflective mapping of BaseDAOOS and adds only the
 * entity class. getInstance creates the instance on its first call and returns that same instance
 * afterwards.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.model.DeviceLogMessage;

public class DeviceLogMessageDAO extends BaseDAOOS<DeviceLogMessage> {

    private static volatile DeviceLogMessageDAO instance;

    private DeviceLogMessageDAO(Context context) {
        super(context);
    }

    public static DeviceLogMessageDAO getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceLogMessageDAO(context);
        }
        return instance;
    }

    @Override
    public Class<DeviceLogMessage> getEntityClass() {
        return DeviceLogMessage.class;
    }
}
