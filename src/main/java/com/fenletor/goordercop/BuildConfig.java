package com.fenletor.goordercop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenletor.goordercop";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "v1s";
  public static final int VERSION_CODE = 1010600;
  public static final String VERSION_NAME = "1.1.6";
}
