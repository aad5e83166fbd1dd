package com.galnovel.android.store.sctc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galnovel.android.store.sctc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "2.5.7";

  public static final String API_BASE_URL = "https://app.lms-portal.example/";
  public static final String API_LOGIN_URL = "https://app.lms-portal.example/dialog/authorize/YOUR_APP_ID";
  public static final String API_OAUTH_CLIENTID = "YOUR_OAUTH_CLIENT_ID";
  public static final String API_OAUTH_CLIENTSECRET = "YOUR_OAUTH_CLIENT_SECRET";
  public static final String API_OAUTH_REDIRECT = "com.galnovel.android.store.classwerkz://callback";
  public static final String OAUTH_BASE_URL = "https://app.lms-portal.example/";
}
