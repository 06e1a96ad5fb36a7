/*
 * Stand-in for the crash-report service's native helper (a React Native library on Firebase, which
 * can't run here): the exception is logged with its stack trace.
 */
package io.invertase.firebase.crashlytics;

import android.util.Log;

public final class ReactNativeFirebaseCrashlyticsNativeHelper {
  private ReactNativeFirebaseCrashlyticsNativeHelper() {}

  public static void recordNativeException(Throwable throwable) {
    Log.e("Crashlytics", "recordNativeException", throwable);
  }
}
