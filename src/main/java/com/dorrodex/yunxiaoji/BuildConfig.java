package com.dorrodex.yunxiaoji;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrodex.yunxiaoji";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TYPE_SUFFIX = "_release";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.2.3";
}
