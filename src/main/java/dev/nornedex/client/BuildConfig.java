package dev.nornedex.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.nornedex.client";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 9012;
  public static final String VERSION_NAME = "0.9.12";
  public static final String RELEASE_VERSION = "0.9.12";
}
