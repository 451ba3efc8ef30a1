/*
 * Thin wrapper over android.util.Log under a default tag. Debug and info output is gated by a
 * static switch that starts off, while non-empty warnings and errors are written regardless of it;
 * empty or null messages are dropped at every level.
 */
package com.youzan.jsbridge.g;

import android.text.TextUtils;
import android.util.Log;

public final class Logger {
  private final static String TAG = "WVC_JsBridge";
  /**
   * Stays off until setEnabled(true) is called, and the setting applies to all callers in the
   * process.
   */
  private static boolean enabled = false;

  static boolean isEnabled() {
    return enabled;
  }

  public static void setEnabled(boolean enabled) {
    Logger.enabled = enabled;
  }

  public static void logDebug(String str) {
    logDebug(TAG, str);
  }

  public static void logDebug(String tag, String str) {
    if (isEnabled() && !TextUtils.isEmpty(str)) {
      Log.d(tag, str);
    }
  }

  public static void logError(String str) {
    logError(TAG, str);
  }

  public static void logError(String tag, String str) {
    if (!TextUtils.isEmpty(str)) {
      Log.e(tag, str);
    }
  }

  public static void logInfo(String str) {
    logInfo(TAG, str);
  }

  public static void logInfo(String tag, String str) {
    if (isEnabled() && !TextUtils.isEmpty(str)) {
      Log.i(tag, str);
    }
  }

  public static void logWarn(String str) {
    logWarn(TAG, str);
  }

  public static void logWarn(String tag, String str) {
    if (!TextUtils.isEmpty(str)) {
      Log.w(tag, str);
    }
  }
}
