/*
 * Robolectric tests of the camera view created as "RTCYehudaTest", driven through JsHost. The
 * system property camera.image is set to the example picture before the host boots and cleared
 * after it closes. The tests read the view's private fields by reflection: camera,
 * cameraPreviewView, cameraFocusRect and imageCapture.
 */
package com.ixdefen;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.graphics.RectF;
import android.view.Surface;
import androidx.camera.core.Camera;
import androidx.camera.core.ImageCapture;
import androidx.camera.view.PreviewView;
import com.facebook.react.uimanager.UIManagerModule;
import com.ixdefen.camera.IImageCaptureCallback;
import host.JsHost;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
  private JsHost host;

  @Before public void boot() throws Exception {
    System.setProperty("camera.image", new File("examples/picture.jpg").getAbsolutePath());
    host = JsHost.boot();
  }

  @After public void close() throws Exception {
    System.clearProperty("camera.image");
    host.close();
  }

  private static Camera camera(YehudaTestCamera view) { return getField(view, "camera"); }

  private static float zoom(YehudaTestCamera view) {
    return camera(view).getCameraInfo().getZoomState().getValue().getZoomRatio();
  }

  @Test public void previewFocusZoomExposureAndCapture() throws Exception {
    // androidCameraScaleType 1 gives FILL_CENTER, and the update to 4 gives FIT_CENTER.
    YehudaTestCamera view = (YehudaTestCamera) host.createView(1, "RTCYehudaTest",
        new JSONObject("{\"cameraPreviewRotation\":0,\"androidCameraScaleType\":1}"));
    assertTrue(host.waitFor(() -> camera(view) != null, 10000));
    PreviewView preview = getField(view, "cameraPreviewView");
    assertEquals(PreviewView.ScaleType.FILL_CENTER, preview.getScaleType());
    host.updateView(1, new JSONObject("{\"androidCameraScaleType\":4}"));
    assertEquals(PreviewView.ScaleType.FIT_CENTER, preview.getScaleType());

    // A tap at (100, 100) draws a focus square 150 wide centred on it, (25, 25) to (175, 175),
    // which is cleared within three seconds.
    host.tap(1, 100, 100);
    List<RectF> rects = getField(getField(view, "cameraFocusRect"), "rectBounds");
    assertEquals(List.of(new RectF(25, 25, 175, 175)), rects);
    assertTrue(host.waitFor(rects::isEmpty, 3000));

    assertEquals(1f, zoom(view), 0.001f);
    // A pinch by a factor of two must raise the zoom ratio above 1.
    host.pinch(1, 2);
    assertTrue(host.waitFor(() -> zoom(view) > 1.01f, 5000));

    AtomicReference<Boolean> exposed = new AtomicReference<>();
    // setExposure(50) reports true and leaves the exposure compensation index at 6.
    view.setExposure(50, exposed::set);
    assertTrue(host.waitFor(() -> exposed.get() != null, 5000));
    assertTrue(exposed.get());
    assertEquals(6, camera(view).getCameraInfo().getExposureState().getExposureCompensationIndex());

    AtomicReference<String> shot = new AtomicReference<>();
    view.capture("shot_", new IImageCaptureCallback() {
      @Override public void success(String path) { shot.set(path); }
      @Override public void error(String message) { shot.set("error " + message); }
    });
    assertTrue(host.waitFor(() -> shot.get() != null, 15000));
    File file = new File(shot.get());
    assertTrue(shot.get(), file.isFile() && file.getName().startsWith("shot_") && file.getName().endsWith(".jpg"));
    BufferedImage img = ImageIO.read(file);
    // The captured file must be red at its centre and light in the corner.
    int centre = img.getRGB(img.getWidth() / 2, img.getHeight() / 2), corner = img.getRGB(2, 2);
    int r = centre >> 16 & 255, g = centre >> 8 & 255, b = centre & 255;
    assertTrue("centre " + Integer.toHexString(centre), r > 150 && r > g + 80 && r > b + 80);
    assertTrue("corner " + Integer.toHexString(corner), (corner >> 16 & 255) > 150 && (corner >> 8 & 255) > 150 && (corner & 255) > 150);
    host.dropView(1);
  }

  /**
   * A rotation sent before the camera binds is applied to ImageCapture once binding happens.
   * cameraUsed is set directly on the host before the update.
   */
  @Test public void aRotationSetBeforeTheCameraIsReadyIsBoundOnceItIs() throws Exception {
    UIManagerModule ui = host.context.getNativeModule(UIManagerModule.class);
    YehudaTestCamera view = (YehudaTestCamera) ui.createView(1, "RTCYehudaTest", Map.of());
    setField(host, "cameraUsed", true);
    ui.updateView(1, Map.of("cameraPreviewRotation", Surface.ROTATION_90));
    assertTrue(host.waitFor(() -> camera(view) != null, 10000));
    assertEquals(Surface.ROTATION_90, ((ImageCapture) getField(view, "imageCapture")).getTargetRotation());
    host.dropView(1);
  }
}
