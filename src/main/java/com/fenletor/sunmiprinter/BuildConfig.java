package com.fenletor.sunmiprinter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.fenletor.sunmiprinter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "v1sSDK";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String LIBRARY_PACKAGE_NAME = "com.fenletor.sunmiprinter";
}
