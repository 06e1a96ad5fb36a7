/*
 * Exposes the camera view to React Native under the name RTCYehudaTest, creating one camera view
 * per instance and forwarding two integer props to its setters, each of which triggers a rebind.
 */
package com.ixdefen;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.common.util.concurrent.ListenableFuture;

public class YehudaTestManager extends SimpleViewManager<YehudaTestCamera> {
    /**
     * JavaScript code refers to the native component by this name.
     */
    public static final String REACT_CLASS = "RTCYehudaTest";

    ReactApplicationContext mCallerContext;
    ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    public YehudaTestManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected YehudaTestCamera createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new YehudaTestCamera(reactContext);
    }

    /**
     * Each rotation prop update goes to setCameraPreviewRotation, which stores the value and
     * rebinds if the camera is ready.
     */
    @ReactProp(name = "cameraPreviewRotation")
    public void cameraPreviewRotation(YehudaTestCamera viewer, int rotation) {
        viewer.setCameraPreviewRotation(rotation);
    }

    /**
     * Integers 0 to 5 select the preview scale type; other values keep the current type.
     */
    @ReactProp(name = "androidCameraScaleType")
    public void androidCameraScaleType(YehudaTestCamera viewer, int scaleTypeNumber) {
        viewer.setImageScaleType(scaleTypeNumber);
    }
}
