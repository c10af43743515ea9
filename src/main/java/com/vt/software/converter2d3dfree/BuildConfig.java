package com.vt.software.converter2d3dfree;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vt.software.converter2d3dfree";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100022;
  public static final String VERSION_NAME = "2.2";
}
