/*
 * Stand-in for React Native (com.facebook.react), whose JS engine and bridge are JNI libraries built
 * only for Android devices. Only the members this project calls, doing the bridge's work in-process.
 */
package com.facebook.react.bridge;

public class Arguments {

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /**
   * A value as JavaScript sends it (a JSON string, number, boolean or null) converted to the Java
   * parameter type of a module method or prop setter.
   */
  public static Object toJava(Object value, Class<?> type) {
    if (value instanceof Number) {
      Number number = (Number) value;
      if (type == int.class || type == Integer.class) return number.intValue();
      if (type == float.class || type == Float.class) return number.floatValue();
      if (type == long.class || type == Long.class) return number.longValue();
      return number.doubleValue();
    }
    return value;
  }
}
