/*
 * Builds the characteristics of a LIMITED-level, backward-compatible camera without flash, whose
 * stream map offers four sizes from 1280x960 down to 320x240 in each of three output formats.
 * install registers them under camera id "0" through the shadow of the context's camera manager,
 * while backCamera alone returns a fresh characteristics object that no manager holds.
 */
package host.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Stand-in for the phone's camera: one back camera (1280x960 sensor) on Robolectric's ShadowCameraManager. */
public final class FakeCameras {
  private FakeCameras() {}

  public static CameraCharacteristics backCamera() {
    CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics s = shadowOf(cc);
    s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
    s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
    s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
        new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 960));
    s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(1280, 960));
    s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
    s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.3f});
    s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
    s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
        CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
        CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
    s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {
        CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
    s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {
        CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO});
    s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
        new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
    s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
    s.set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 1);
    s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC, 3);
    s.set(CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING, 1);
    s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap());
    return cc;
  }

  private static android.hardware.camera2.params.StreamConfigurationMap streamMap() {
    StreamConfigurationMapBuilder b = StreamConfigurationMapBuilder.newBuilder();
    Size[] sizes = {new Size(1280, 960), new Size(1280, 720), new Size(640, 480), new Size(320, 240)};
    for (Size sz : sizes) {
      // The builder takes HAL (internal) formats: BLOB 0x21 is JPEG, 0x22 IMPLEMENTATION_DEFINED is PRIVATE.
      b.addOutputSize(0x21, sz);
      b.addOutputSize(ImageFormat.YUV_420_888, sz);
      b.addOutputSize(0x22, sz);
    }
    return b.build();
  }

  public static void install(Context context) {
    CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    shadowOf(cm).addCamera("0", backCamera());
  }
}
