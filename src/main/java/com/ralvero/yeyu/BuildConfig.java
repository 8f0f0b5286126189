package com.ralvero.yeyu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvero.yeyu";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 89;
  public static final String VERSION_NAME = "1.0.87";
  public static final String API_BASE_URL = "https://chat-server.example/api/v1";
  public static final String WS_URL = "wss://chat-server.example/ws";
}
