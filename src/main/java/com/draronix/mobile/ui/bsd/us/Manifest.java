package com.draronix.mobile.ui.bsd.us;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Custom permission names are built from the application id, so this string changes whenever
   * APPLICATION_ID does.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.draronix.mobile.ui.bsd.us.prod.permission.C2D_MESSAGE";
  }
}
