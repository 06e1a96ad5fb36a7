/*
 * Stand-in for React Native (com.facebook.react), whose JS engine and bridge are JNI libraries built
 * only for Android devices. Only the members this project calls, doing the bridge's work in-process.
 */
package com.facebook.react.uimanager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes views through their managers under the tags JavaScript gives, and lays them out in the
 * current activity's content view. Call on the UI thread.
 */
public class UIManagerModule implements NativeModule {
  private final ReactApplicationContext mReactContext;
  private final Map<String, ViewManager> mViewManagers = new HashMap<>();
  private final Map<Integer, View> mViews = new HashMap<>();
  private final Map<Integer, ViewManager> mViewManagerOfTag = new HashMap<>();

  public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
    mReactContext = reactContext;
    for (ViewManager viewManager : viewManagers) {
      mViewManagers.put(viewManager.getName(), viewManager);
    }
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  @SuppressWarnings("unchecked")
  public View createView(int tag, String className, Map<String, Object> props) {
    ViewManager viewManager = mViewManagers.get(className);
    if (viewManager == null) {
      throw new IllegalArgumentException("No view manager named " + className);
    }
    Activity activity = mReactContext.getCurrentActivity();
    View view = viewManager.createView(new ThemedReactContext(mReactContext, activity));
    view.setId(tag);
    mViews.put(tag, view);
    mViewManagerOfTag.put(tag, viewManager);
    viewManager.updateProperties(view, props);
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return view;
  }

  @SuppressWarnings("unchecked")
  public void updateView(int tag, Map<String, Object> props) {
    View view = resolveView(tag);
    mViewManagerOfTag.get(tag).updateProperties(view, props);
  }

  @SuppressWarnings("unchecked")
  public void dropView(int tag) {
    View view = mViews.remove(tag);
    ((ViewGroup) view.getParent()).removeView(view);
    mViewManagerOfTag.remove(tag).onDropViewInstance(view);
  }

  public View resolveView(int tag) {
    View view = mViews.get(tag);
    if (view == null) {
      throw new IllegalArgumentException("Trying to resolve view with tag " + tag + " which doesn't exist");
    }
    return view;
  }
}
