package com.lanredor.ramani.spotlight;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lanredor.ramani.spotlight";
  public static final String BUILD_TYPE = "release";
}
