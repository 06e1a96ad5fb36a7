/*
 * Stand-in for React Native (com.facebook.react), whose JS engine and bridge are JNI libraries built
 * only for Android devices. Only the members this project calls, doing the bridge's work in-process.
 */
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Starts the app's React context and makes itself the context's current activity while resumed.
 * Views made through UIManagerModule are added to its content view.
 */
public abstract class ReactActivity extends AppCompatActivity {

  protected String getMainComponentName() {
    return null;
  }

  private ReactApplicationContext getReactContext() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getReactContext();
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactContext().onHostResume(this);
  }
}
