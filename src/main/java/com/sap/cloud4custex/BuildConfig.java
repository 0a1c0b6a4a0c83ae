package com.sap.cloud4custex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sap.cloud4custex";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2411.0.2";
    public static final int VERSION_CODE = 241100029;
}
