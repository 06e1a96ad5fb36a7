/*
 * Stand-in for React Native (com.facebook.react), whose JS engine and bridge are JNI libraries built
 * only for Android devices. Only the members this project calls, doing the bridge's work in-process.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactApplicationContext mReactContext;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  /**
   * Stands in for getReactInstanceManager().getCurrentReactContext(): on first use, creates the
   * context with every package's modules and view managers (the latter held by UIManagerModule).
   */
  public synchronized ReactApplicationContext getReactContext() {
    if (mReactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(mApplication);
      List<ViewManager> viewManagers = new ArrayList<>();
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
          context.registerNativeModule(module);
        }
        viewManagers.addAll(reactPackage.createViewManagers(context));
      }
      context.registerNativeModule(new UIManagerModule(context, viewManagers));
      mReactContext = context;
    }
    return mReactContext;
  }
}
