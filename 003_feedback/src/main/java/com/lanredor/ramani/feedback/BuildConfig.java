package com.lanredor.ramani.feedback;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanredor.ramani.feedback";
  public static final String BUILD_TYPE = "release";
}
