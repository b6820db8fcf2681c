package com.evdania.foodclient;

public final class BuildConfig {
  public static final String SITE_BASE_URL =
      "https://site.example/";
  public static final String API_BASE_URL =
      "https://api.example/api/v1/";
  public static final String APPLICATION_ID = "com.evdania.foodclient.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
