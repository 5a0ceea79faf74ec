package com.talvovik.vending;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvovik.vending";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.8.12";

  public static final String BUILD_TIME = "2026-11-15 12:57:45";
}
