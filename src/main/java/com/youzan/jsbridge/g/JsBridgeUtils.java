/*
 * Static helpers for the bridge: resolving the app's data directory and a process-wide debug flag.
 */
package com.youzan.jsbridge.g;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

public class JsBridgeUtils {
  public static boolean debug;

  public static String getDataDir(@NonNull Context context) {
    PackageManager packageManager = context.getPackageManager();
    String packageName = context.getPackageName();
    String dataDir = packageName;
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      // If the lookup throws, the error is logged and the package name itself is returned instead
      // of a directory path.
      dataDir = packageInfo.applicationInfo.dataDir;
    } catch (Exception e) {
      Logger.logError("Error Package name not found ");
    }
    return dataDir;
  }

  public static void setDebug(boolean debug) {
    JsBridgeUtils.debug = debug;
  }

  public static boolean isDebug() {
    // Debug reads as on for any device below API 17, even when the flag was never set.
    return debug || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
  }
}
