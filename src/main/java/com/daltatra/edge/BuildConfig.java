package com.daltatra.edge;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.daltatra.edge.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
