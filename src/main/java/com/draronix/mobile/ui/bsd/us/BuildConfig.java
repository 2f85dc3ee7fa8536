package com.draronix.mobile.ui.bsd.us;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.draronix.mobile.ui.bsd.us.prod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "4.2.1";
  // Fields from product flavor: prod
  public static final String CODEPUSH_KEY = "YOUR_CODEPUSH_DEPLOYMENT_KEY";
  public static final String ENV = "prd";
  public static final String IS_PRODUCTION = "1";
  public static final String CM_APP_CATEGORY_ANDROID = "ANDROID_APP";
  public static final String CM_APP_CATEGORY_APPLE = "APPLE_APP";
}
