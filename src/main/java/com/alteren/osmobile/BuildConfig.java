package com.alteren.osmobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alteren.osmobile.microcity";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "microcity";
    public static final int VERSION_CODE = 137;
    public static final String VERSION_NAME = "4.7.6.37";
}
