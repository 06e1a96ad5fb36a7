/*
 * Stand-in for React Native (com.facebook.react), whose JS engine and bridge are JNI libraries built
 * only for Android devices. Only the members this project calls, doing the bridge's work in-process.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The app's React context. JavaScript's calls to module methods run on its native modules thread,
 * a looper thread as in React Native.
 */
public class ReactApplicationContext extends ReactContext {
  private Handler mNativeModulesHandler;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
  }

  public synchronized void runOnNativeModulesQueueThread(Runnable runnable) {
    if (mNativeModulesHandler == null) {
      HandlerThread thread = new HandlerThread("mqt_native_modules");
      thread.setDaemon(true);
      thread.start();
      mNativeModulesHandler = new Handler(thread.getLooper());
    }
    mNativeModulesHandler.post(runnable);
  }

  /**
   * Calls the @ReactMethod methodName of the module registered as moduleName with the arguments
   * JavaScript gave, and with promise as the last argument where the method takes one. An error
   * thrown by the method, or a call that matches no method, goes to onError.
   */
  public void callNativeMethod(String moduleName, String methodName, Object[] args, Promise promise, java.util.function.Consumer<Throwable> onError) {
    runOnNativeModulesQueueThread(() -> {
      try {
        NativeModule module = getNativeModule(moduleName);
        if (module == null) {
          throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
          Class<?>[] types = method.getParameterTypes();
          boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
          if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)
              || types.length != args.length + (takesPromise ? 1 : 0)) {
            continue;
          }
          Object[] values = new Object[types.length];
          for (int i = 0; i < args.length; i++) {
            values[i] = Arguments.toJava(args[i], types[i]);
          }
          if (takesPromise) {
            values[args.length] = promise;
          }
          method.invoke(module, values);
          return;
        }
        throw new IllegalArgumentException("No method " + moduleName + "." + methodName + " taking " + args.length + " argument(s)");
      } catch (InvocationTargetException e) {
        onError.accept(e.getCause());
      } catch (Exception e) {
        onError.accept(e);
      }
    });
  }
}
