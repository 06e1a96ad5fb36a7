/*
 * Stand-in for React Native (com.facebook.react), whose JS engine and bridge are JNI libraries built
 * only for Android devices. Only the members this project calls, doing the bridge's work in-process.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

import org.json.JSONArray;

/** Holds plain Java values; toString gives the JSON that JavaScript would see. */
public class WritableNativeArray implements WritableArray {
  private final ArrayList<Object> values = new ArrayList<>();

  @Override
  public void pushString(String value) {
    values.add(value);
  }

  @Override
  public String toString() {
    return new JSONArray(values).toString();
  }
}
