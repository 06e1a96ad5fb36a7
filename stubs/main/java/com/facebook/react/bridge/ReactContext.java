/*
 * Stand-in for React Native (com.facebook.react), whose JS engine and bridge are JNI libraries built
 * only for Android devices. Only the members this project calls, doing the bridge's work in-process.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Holds the native modules by name, the listeners of emitted events and the current activity. A
 * ThemedReactContext shares those of its ReactApplicationContext.
 */
public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private final List<BiConsumer<String, Object>> mEventListeners = new CopyOnWriteArrayList<>();
  private final Handler mUiHandler = new Handler(Looper.getMainLooper());
  private volatile Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** The context whose modules, listeners and activity this one uses. */
  protected ReactContext getHostContext() {
    return this;
  }

  public void registerNativeModule(NativeModule module) {
    getHostContext().mNativeModules.put(module.getName(), module);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    for (NativeModule module : getHostContext().mNativeModules.values()) {
      if (moduleInterface.isInstance(module)) {
        return moduleInterface.cast(module);
      }
    }
    return null;
  }

  public NativeModule getNativeModule(String moduleName) {
    return getHostContext().mNativeModules.get(moduleName);
  }

  /** Takes the events that native code emits to JavaScript: (event name, data). */
  public void addEventListener(BiConsumer<String, Object> listener) {
    getHostContext().mEventListeners.add(listener);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    List<BiConsumer<String, Object>> listeners = getHostContext().mEventListeners;
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
      for (BiConsumer<String, Object> listener : listeners) {
        listener.accept(eventName, data);
      }
    };
    return jsInterface.cast(emitter);
  }

  public void runOnUiQueueThread(Runnable runnable) {
    mUiHandler.post(runnable);
  }

  public void onHostResume(Activity activity) {
    getHostContext().mCurrentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return getHostContext().mCurrentActivity;
  }
}
