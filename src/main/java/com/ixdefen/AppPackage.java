/*
 * Registers the app's native code with React Native: createNativeModules builds five modules, and
 * createViewManagers builds two view managers. The host passes in one ReactApplicationContext;
 * every module gets it, but only one of the view managers does. Each call builds new instances
 * rather than reusing earlier ones.
 */
package com.ixdefen;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixdefen.Modules.AppVideoPlayer.AppVideoPlayerModule;
import com.ixdefen.Modules.AppVideoPlayer.AppVideoPlayerViewManager;
import com.ixdefen.Modules.ImageColorCorrection.ImageCorrectionModule;
import com.ixdefen.Modules.NetworkCommunicator.NetworkCommunicatorModule;
import com.ixdefen.Modules.RedFilter.RedFilterModule;
import com.ixdefen.Modules.YehudaTest.YehudaTestModule;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules and views, as JavaScript reaches them.
 */
public class AppPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list. A module appears to JavaScript only if its
        // constructor call is added here.
        return Arrays.asList(
                new AppVideoPlayerModule(reactContext),
                new ImageCorrectionModule(reactContext),
                new NetworkCommunicatorModule(reactContext),
                new RedFilterModule(reactContext),
                new YehudaTestModule(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // AppVideoPlayerViewManager takes no context, while YehudaTestManager does.
        return Arrays.asList(
                new AppVideoPlayerViewManager(),
                new YehudaTestManager(reactContext));
    }
}
