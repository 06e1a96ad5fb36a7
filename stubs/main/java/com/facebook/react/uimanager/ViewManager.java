/*
 * Stand-in for React Native (com.facebook.react), whose JS engine and bridge are JNI libraries built
 * only for Android devices. Only the members this project calls, doing the bridge's work in-process.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {

  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  /** Hands each prop to the @ReactProp setter of its name; props without one are ignored. */
  public void updateProperties(T view, Map<String, Object> props) {
    for (Map.Entry<String, Object> prop : props.entrySet()) {
      for (Method method : getClass().getMethods()) {
        ReactProp reactProp = method.getAnnotation(ReactProp.class);
        if (reactProp != null && reactProp.name().equals(prop.getKey())) {
          try {
            method.invoke(this, view, Arguments.toJava(prop.getValue(), method.getParameterTypes()[1]));
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Error while updating prop " + prop.getKey(), e.getCause() != null ? e.getCause() : e);
          }
        }
      }
    }
  }

  public void onDropViewInstance(T view) {}
}
