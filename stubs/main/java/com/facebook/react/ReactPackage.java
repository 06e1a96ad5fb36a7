/*
 * Stand-in for React Native (com.facebook.react), whose JS engine and bridge are JNI libraries built
 * only for Android devices. Only the members this project calls, doing the bridge's work in-process.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
