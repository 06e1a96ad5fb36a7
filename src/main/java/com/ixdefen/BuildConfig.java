package com.ixdefen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdefen";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_URL = "https://cloud.vendor.example/api";
  public static final String ENV = "prod";
  public static final String STORYBOOK_ENABLED = "false";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final int VERSION_CODE = 169;
  public static final String VERSION_NAME = "2.11.2";
}
