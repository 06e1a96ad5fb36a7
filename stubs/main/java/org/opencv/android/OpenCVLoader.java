/*
 * Stand-in for OpenCV's Android-only loader: hands on to org.openpnp:opencv, which loads the native
 * library bundled for this machine (linux x86_64 or aarch64).
 */
package org.opencv.android;

public final class OpenCVLoader {
  private OpenCVLoader() {}

  public static boolean initDebug() {
    try {
      nu.pattern.OpenCV.loadLocally();
      return true;
    } catch (Throwable t) {
      return false;
    }
  }
}
