package com.evrivel.mobile.eossdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evrivel.mobile.eossdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "StaticSTDC";
}
