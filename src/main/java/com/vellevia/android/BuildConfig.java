package com.vellevia.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vellevia.android.api.fbmess";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fbmessenger";
  public static final int VERSION_CODE = 12271049;
  public static final String VERSION_NAME = "4.29.0.39";
  public static final String facebookId = "YOUR_FACEBOOK_APP_ID";
}
