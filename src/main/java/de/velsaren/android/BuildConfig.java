package de.velsaren.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.velsaren.android.de";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "de";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.2.10";
}
