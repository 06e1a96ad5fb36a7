/*
 * Shows a back-camera preview inside a React Native view, with pinch-to-zoom, tap-to-focus,
 * exposure control and JPEG capture. Once the view is attached and camera permission is granted,
 * setupCamera fetches the camera provider on the main thread, installs the touch handling and
 * calls bindCameraUseCases. That method binds Preview, ImageAnalysis and ImageCapture to the
 * current activity's lifecycle and stores the resulting Camera. The prop setters store rotation or
 * scale type and rebind, but they only take effect once both a display and the provider exist. The
 * camera is used by focusOnPoint, setExposure, capture and the zoom listener.
 */
package com.ixdefen;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleObserver;

import com.facebook.react.uimanager.ThemedReactContext;
import com.google.common.util.concurrent.ListenableFuture;
import com.rncamerakit.RectOverlay;
import com.ixdefen.camera.IImageCaptureCallback;
import com.ixdefen.common.ICallback;

import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YehudaTestCamera extends FrameLayout implements LifecycleObserver {
    private final ThemedReactContext currentContext;
    /**
     * Stays null until the provider future in setupCamera resolves; bindCameraUseCases returns
     * early while it is null.
     */
    private ProcessCameraProvider cameraProvider; 
    private Preview preview;
    private ImageCapture imageCapture; 
    private ExecutorService cameraExecutor;
    /**
     * Replaced on every bind, and null before the first one; the zoom, focus and exposure paths
     * all dereference it.
     */
    private Camera camera;
    private RectOverlay cameraFocusRect; 
    /**
     * Passed unchanged to setTargetRotation on all three use cases, which takes the Surface
     * rotation constants 0 to 3.
     */
    private int cameraPreviewRotation = 0; 
    private PreviewView.ScaleType scaleType = PreviewView.ScaleType.FILL_CENTER; 
    private PreviewView cameraPreviewView;

    public YehudaTestCamera(final ThemedReactContext context) {
        super(context);
        this.currentContext = context; 
        this.cameraPreviewView = new PreviewView(this.currentContext);
        this.cameraFocusRect = new RectOverlay(this.currentContext); 
        cameraExecutor = Executors.newSingleThreadExecutor();
        cameraPreviewView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        cameraPreviewView.setScaleType(scaleType); 
        cameraPreviewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE); 
        // Watches the PreviewView's own children, so a surface child it adds later is measured and
        // laid out here.
        installHierarchyFitter(cameraPreviewView);
        this.addView(cameraPreviewView); 
        this.addView(cameraFocusRect); 
    }

    public final Activity getActivity() {
        return currentContext.getCurrentActivity();
    }

    public void setCameraPreviewRotation(int rotation) {
        cameraPreviewRotation = rotation;
        bindCameraUseCases();
    }

    /**
     * Values 0 to 5 map to the PreviewView scale types in order; any other value keeps the
     * previous type but still rebinds.
     */
    public void setImageScaleType(int scaleTypeNumber) {
        switch (scaleTypeNumber) {
            case 0:
                scaleType = PreviewView.ScaleType.FILL_START;
                break;
            case 1:
                scaleType = PreviewView.ScaleType.FILL_CENTER;
                break;
            case 2:
                scaleType = PreviewView.ScaleType.FILL_END;
                break;
            case 3:
                scaleType = PreviewView.ScaleType.FIT_START;
                break;
            case 4:
                scaleType = PreviewView.ScaleType.FIT_CENTER;
                break;
            case 5:
                scaleType = PreviewView.ScaleType.FIT_END;
                break;
            default:
                break;
        }
        bindCameraUseCases();
    }

    private void installHierarchyFitter(ViewGroup group) {
        Log.d("CameraKit", "CameraView looking for ThemedReactContext");
        if (this.getContext() instanceof ThemedReactContext) {
            Log.d("CameraKit", "CameraView found ThemedReactContext");
            // getMeasuredWidth and getMeasuredHeight here resolve to this camera view, so the
            // preview is forced to exactly the frame's measured size and then placed at its
            // origin.
            group.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(@Nullable View parent, @Nullable View child) {
                    if (parent != null) {
                        parent.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                        getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(
                                        getMeasuredHeight(), View.MeasureSpec.EXACTLY)
                        );
                    }

                    if (parent != null) {
                        parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());
                    }
                }

                @Override
                public void onChildViewRemoved(@Nullable View parent, @Nullable View child) {
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without permission, this requests it and the camera is not set up on this attach.
        if (hasPermissions()) {
            // Posting defers setup until the preview view has been attached, so that getDisplay is
            // no longer null when bindCameraUseCases checks it.
            cameraPreviewView.post(()-> setupCamera());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching also unbinds every use case, which releases the camera.
        cameraExecutor.shutdown();
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    private Boolean hasPermissions() {
        String[] permissionsArray = {Manifest.permission.CAMERA};
        List<String> permissionsList = new ArrayList<>();
        String permission = permissionsArray[0];

        if (ContextCompat.checkSelfPermission(this.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }

        if (permissionsList.size() == 0) {
            return true; 
        } else {
            // Requests only the camera permission; the result arrives through the activity, not
            // through this method.
            ActivityCompat.requestPermissions(
                    getActivity(),
                    permissionsArray,
                    0x21);
            return false; 
        }
    }

    private void focusOnPoint(float x, float y) {

        MeteringPointFactory meteringPointFactory = cameraPreviewView.getMeteringPointFactory();
       
        MeteringPoint focusPoint = meteringPointFactory.createPoint(x, y);

        FocusMeteringAction.Builder focusActionBuilder = new FocusMeteringAction.Builder(focusPoint);
       
        // Without auto-cancel the focus stays locked on this point until cancelFocusAndMetering,
        // which each rebind calls.
        focusActionBuilder.disableAutoCancel();


        FocusMeteringAction focusMeteringAction = focusActionBuilder.build();

    
        camera.getCameraControl().startFocusAndMetering(focusMeteringAction);
       
        List<RectF> focusPointBounds = new ArrayList<>();
        // Draws a 150-pixel square centered on the touch: a tap at (200, 300) gives left 125, top
        // 225, right 275, bottom 375 in view coordinates.
        focusPointBounds.add(new RectF(x - 75, y - 75, x + 75, y + 75));
     
        cameraFocusRect.drawRectBounds(focusPointBounds);
    }

    /**
     * exposurePercent scales only the upper compensation bound. With an upper bound of 12, 50 gives
     * round(6.0) = 6 and -50 gives -6. -1 means no change and reports false, as do unsupported
     * exposure and any exception, e.g. no bound camera.
     */
    public void setExposure(int exposurePercent, ICallback<Boolean> callback) {
        try {
        
            if (!camera.getCameraInfo().getExposureState().isExposureCompensationSupported() || exposurePercent == -1) {
                callback.callback(false);
                return;
            }

            ExposureState es = camera.getCameraInfo().getExposureState();
            final int currentExposure = es.getExposureCompensationIndex();
            // Casting to float before dividing keeps fractions: 33 percent with an upper bound of
            // 12 gives 3.96, which rounds to 4.
            final int destinationExposure = Math.round((((float)exposurePercent / 100) * es.getExposureCompensationRange().getUpper()));

            if (currentExposure ==  destinationExposure) {
                callback.callback(true);
                return;
            }
          
            // The listener runs on the main thread when the compensation future completes.
            camera.getCameraControl().setExposureCompensationIndex(destinationExposure).addListener(() -> callback.callback(true), ContextCompat.getMainExecutor(this.getContext()));
        }
        catch (Exception e) {
            callback.callback(false);
        }
    }

    private void setupCamera() {
    
        // The listener below runs on the main executor, so provider assignment, touch setup and
        // binding all happen on the UI thread.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this.getActivity());
        cameraProviderFuture.addListener(new Runnable() {
            public void run() {
                try {
                    cameraProvider = cameraProviderFuture.get();
                } catch (Exception e) {
                    // A failed provider lookup is recorded, and neither the touch handling nor the
                    // use cases are set up.
                    ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(e);
                    return;
                }

                ScaleGestureDetector scaleDetector = new ScaleGestureDetector(currentContext, (new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    public boolean onScale(ScaleGestureDetector detector) {
                        

                        try {
                            float currentZoomRatio = camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
                            float delta = detector.getScaleFactor();
                            // The pinch scale multiplies the current ratio, for example 2.0 × 1.1
                            // = 2.2; a result below 1.0, such as 2.0 × 0.4 = 0.8, is skipped.
                            float zoom = delta * currentZoomRatio;
                            if (zoom >= 1.0F) {
                                camera.getCameraControl().setZoomRatio(zoom);
                            }
                        }
                        catch (Exception ex) {

                        }

                        return true;
                    }
                }));
                cameraPreviewView.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {

                        // Every lift, including the end of a pinch, focuses at that point and is
                        // not passed to the detector.
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return scaleDetector.onTouchEvent(event);
                        } else {
                            focusOnPoint(event.getX(), event.getY()); // Focus when touch in screen
                            return true;
                        }
                    }
                });
                bindCameraUseCases();
            }
        }, ContextCompat.getMainExecutor(this.getActivity()));
    }

    // Binds the different use cases to the camera
    private void bindCameraUseCases() {
        // Prop setters that run before the view has a display or the provider stop here. The stored
        // fields take effect when setupCamera binds.
        if (cameraPreviewView.getDisplay() == null || cameraProvider == null)  // View still not mounted
            return;

        // Unbinding first lets the three new use cases replace the old ones, so a rotation or
        // scale change rebinds cleanly.
        cameraProvider.unbindAll();

        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system decorations, but aspectRatio does not use the size anyway.
        cameraPreviewView.getDisplay().getRealMetrics(metrics);

        cameraPreviewView.setScaleType(scaleType);

        final int aspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels);

        // Only the back lens is selected; a device without one fails in bindToLifecycle.
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();

        // Preview
        preview = new Preview.Builder()
                .setTargetAspectRatio(aspectRatio)
                .setTargetRotation(cameraPreviewRotation)
                .build();

        // ImageCapture
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY) // Faster, possibly lower quality result
                .setTargetAspectRatio(aspectRatio)
                .setTargetRotation(cameraPreviewRotation)
                .setMaxResolution(new Size(3024,4032))
                .build();

        // ImageAnalysis
        // The current activity must be an AppCompatActivity, or the cast throws. The camera then
        // follows that activity's lifecycle.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ImageAnalysis imageAnalyzer = new ImageAnalysis.Builder()
                .setTargetRotation(cameraPreviewRotation)
                .build();

        // Binding with fresh use cases produces a new Camera, so earlier focus, zoom and exposure
        // requests apply to the previous instance.
        camera = cameraProvider.bindToLifecycle(activity, cameraSelector, preview, imageAnalyzer, imageCapture);
        camera.getCameraControl().cancelFocusAndMetering(); // Cancel any pending focus and metering

        preview.setSurfaceProvider(cameraPreviewView.getSurfaceProvider()); // Connect preview use case to the PreviewView
    }

    // Takes a picture and saves it to a temp file in the cache directory
    public void capture(String prefix, IImageCaptureCallback callback) {
        // createTempFile needs a prefix of at least three characters and adds random characters
        // before ".jpg". Failures before takePicture are logged, recorded and reported to the
        // callback's error.
        try {
            // Passing the canonical path to success gives the caller the same string used to build
            // the output file.
            final String filePath = File.createTempFile(prefix, ".jpg", currentContext.getCacheDir()).getCanonicalPath(); 
            File photoFile = new File(filePath);

            ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();

            Executor executor = ContextCompat.getMainExecutor(this.getActivity());

            // takePicture reports on the main thread; write or capture errors reach onError, not
            // the catch below.
            imageCapture.takePicture(
                outputFileOptions,
                executor,
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        callback.success(filePath);
                    }

                    @Override
                    public void onError(ImageCaptureException exc) {
                        callback.error(exc.getMessage());
                    }
                }
            );
        } catch (Exception e) {
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(e);
            Log.e("CameraKit", "Capture error: " + e.getMessage());
            callback.error(e.getMessage());
        }
    }


    /**
     * Returns 4:3 for every size, so Preview and ImageCapture always target 4:3.
     */
    private int aspectRatio(int width, int height) {
        return AspectRatio.RATIO_4_3;
    }

}
