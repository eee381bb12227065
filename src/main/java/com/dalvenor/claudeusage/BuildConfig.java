package com.dalvenor.claudeusage;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalvenor.claudeusage";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "github";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.0";
  public static final String ANTIGRAVITY_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
}
