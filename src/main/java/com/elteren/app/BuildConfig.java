package com.elteren.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elteren.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DISABLE_TOOLBAR = false;  public static final int VERSION_CODE = 20221110;
  public static final String VERSION_NAME = "20221110";
}
