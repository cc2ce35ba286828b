package com.talravia.teldetra.android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.talravia.teldetra.android";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "global";
  public final static int VERSION_CODE = 96;
  public final static String VERSION_NAME = "2.4.125";
}
