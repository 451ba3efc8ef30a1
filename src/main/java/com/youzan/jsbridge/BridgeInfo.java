/*
 * Build-time constants for the bridge library: release build type, empty flavor, debug off, and a
 * version code and name paired with the package name.
 */
package com.youzan.jsbridge;

public final class BridgeInfo {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 22;

  public static final String VERSION_NAME = "2.0.2";

  public static final String PACKAGE_NAME = "com.youzan.jsbridge";
}
