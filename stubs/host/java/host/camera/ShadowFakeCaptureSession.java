package host.camera;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera HAL (a shadow): answers every capture request with onCaptureStarted/onCaptureCompleted
 * (3A reported converged, request settings echoed back), feeds one frame into each
 * ImageReader surface targeted by a single (non-repeating) capture, and replays the
 * repeating request every 33 ms.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowFakeCaptureSession extends ShadowCameraCaptureSessionImpl {
  private static final String TAG = "FakeCaptureSession";
  private static final AtomicLong frameNumber = new AtomicLong();
  private static final ScheduledExecutorService timer =
      Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "fake-camera-hal"); t.setDaemon(true); return t; });

  @RealObject private CameraCaptureSessionImpl real;
  private ScheduledFuture<?> repeating;

  /**
   * With a null handler, a real session delivers callbacks on the calling thread's looper and
   * refuses a thread without one; here they then run directly on the fake-camera-hal thread.
   */
  private static Executor exec(Handler h) { return h == null ? Runnable::run : h::post; }

  @Implementation
  @Override
  protected int capture(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
    return submit(Collections.singletonList(r), exec(h), cb);
  }

  @Implementation
  @Override
  protected int captureSingleRequest(CaptureRequest r, Executor e, CameraCaptureSession.CaptureCallback cb) {
    return submit(Collections.singletonList(r), e, cb);
  }

  @Implementation
  protected int captureBurst(List<CaptureRequest> rs, CameraCaptureSession.CaptureCallback cb, Handler h) {
    return submit(rs, exec(h), cb);
  }

  @Implementation
  protected int captureBurstRequests(List<CaptureRequest> rs, Executor e, CameraCaptureSession.CaptureCallback cb) {
    return submit(rs, e, cb);
  }

  @Implementation
  @Override
  protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
    return repeat(Collections.singletonList(r), exec(h), cb);
  }

  @Implementation
  @Override
  protected int setSingleRepeatingRequest(CaptureRequest r, Executor e, CameraCaptureSession.CaptureCallback cb) {
    return repeat(Collections.singletonList(r), e, cb);
  }

  @Implementation
  protected int setRepeatingBurst(List<CaptureRequest> rs, CameraCaptureSession.CaptureCallback cb, Handler h) {
    return repeat(rs, exec(h), cb);
  }

  @Implementation
  protected int setRepeatingBurstRequests(List<CaptureRequest> rs, Executor e, CameraCaptureSession.CaptureCallback cb) {
    return repeat(rs, e, cb);
  }

  @Implementation
  protected void stopRepeating() { Log.d(TAG, "stopRepeating"); cancelRepeating(); }

  /**
   * A real abortCaptures discards pending work and also clears the repeating request; this one
   * only logs, so the 33 ms repeating deliveries keep firing.
   */
  @Implementation
  protected void abortCaptures() { Log.d(TAG, "abortCaptures"); }

  @Implementation
  @Override
  protected void close() { cancelRepeating(); super.close(); }

  private synchronized void cancelRepeating() {
    if (repeating != null) { repeating.cancel(false); repeating = null; }
  }

  private synchronized int repeat(List<CaptureRequest> rs, Executor e, CameraCaptureSession.CaptureCallback cb) {
    Log.d(TAG, "repeating " + rs.size() + " request(s), targets=" + rs.get(0).getTargets().size());
    cancelRepeating();
    repeating = timer.scheduleAtFixedRate(() -> deliver(rs, e, cb, false), 0, 33, TimeUnit.MILLISECONDS);
    return 1;
  }

  /**
   * A real session returns a new sequence ID for each submission and later calls
   * onCaptureSequenceCompleted; here every single or burst capture returns 2, every repeating
   * request returns 1, and no sequence callback is ever made.
   */
  private int submit(List<CaptureRequest> rs, Executor e, CameraCaptureSession.CaptureCallback cb) {
    Log.d(TAG, "capture " + rs.size() + " request(s), targets=" + rs.get(0).getTargets().size());
    timer.execute(() -> deliver(rs, e, cb, true));
    return 2;
  }

  private void deliver(List<CaptureRequest> rs, Executor e, CameraCaptureSession.CaptureCallback cb, boolean frames) {
    try {
      deliver0(rs, e, cb, frames);
    } catch (Throwable t) {
      Log.e(TAG, "deliver failed", t);
      throw t;
    }
  }

  private void deliver0(List<CaptureRequest> rs, Executor e, CameraCaptureSession.CaptureCallback cb, boolean frames) {
    for (CaptureRequest r : rs) {
      long fn = frameNumber.incrementAndGet();
      long ts = System.nanoTime();
      if (frames) {
        for (Surface s : r.getTargets()) {
          Long imageTs = FakeImages.postFrame(s);
          if (imageTs != null) ts = imageTs; // matches ImageReader image timestamp
        }
      }
      final long timestamp = ts;
      TotalCaptureResult result = result(r, fn, timestamp);
      if (cb == null) continue;
      e.execute(() -> {
        cb.onCaptureStarted(real, r, timestamp, fn);
        cb.onCaptureCompleted(real, r, result);
      });
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private TotalCaptureResult result(CaptureRequest r, long fn, long ts) {
    CameraMetadataNative m = new CameraMetadataNative();
    for (CaptureRequest.Key k : COPIED) {
      Object v = r.get(k);
      if (v != null) m.set(k.getNativeKey(), v);
    }
    if (r.get(CaptureRequest.CONTROL_AF_MODE) == null) m.set(CaptureResult.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    if (r.get(CaptureRequest.CONTROL_AE_MODE) == null) m.set(CaptureResult.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
    if (r.get(CaptureRequest.CONTROL_AWB_MODE) == null) m.set(CaptureResult.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE_AUTO);
    m.set(CaptureResult.SENSOR_TIMESTAMP, ts);
    m.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
    m.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
    m.set(CaptureResult.CONTROL_AF_STATE, afState(r));
    m.set(CaptureResult.FLASH_STATE, CaptureResult.FLASH_STATE_UNAVAILABLE);
    String id = ReflectionHelpers.getField(ReflectionHelpers.getField(real, "mDeviceImpl"), "mCameraId");
    TotalCaptureResult result = new TotalCaptureResult(id, new CameraMetadataNative(), r, 0, fn, new ArrayList<>(),
        CameraCaptureSession.SESSION_ID_NONE, new android.hardware.camera2.impl.PhysicalCaptureResultInfo[0]);
    // CaptureResult's constructor moves the metadata natively (a no-op here), so entries go in afterwards,
    // as Robolectric's TotalCaptureResultBuilder does.
    return fill(result, m);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static TotalCaptureResult fill(TotalCaptureResult result, CameraMetadataNative m) {
    CameraMetadataNative target = ReflectionHelpers.getField(result, "mResults");
    java.util.Map<Object, Object> entries = ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(m), "characteristics");
    for (java.util.Map.Entry<Object, Object> en : entries.entrySet()) {
      target.set((CameraMetadataNative.Key) en.getKey(), en.getValue());
    }
    return result;
  }

  // AF: a trigger START scans for two frames, then locks focused (AUTO mode); CANCEL unlocks.
  private int afScanFramesLeft;
  private boolean afLocked;

  private synchronized int afState(CaptureRequest r) {
    Integer trigger = r.get(CaptureRequest.CONTROL_AF_TRIGGER);
    Integer mode = r.get(CaptureRequest.CONTROL_AF_MODE);
    if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) { afScanFramesLeft = 2; afLocked = false; }
    if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) { afScanFramesLeft = 0; afLocked = false; }
    if (afScanFramesLeft > 0) { afScanFramesLeft--; if (afScanFramesLeft == 0) afLocked = true; return CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN; }
    if (afLocked) return CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
    if (mode != null && mode == CaptureRequest.CONTROL_AF_MODE_AUTO) return CaptureResult.CONTROL_AF_STATE_INACTIVE;
    return CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
  }

  private static final CaptureRequest.Key<?>[] COPIED = {
      CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AF_MODE,
      CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
      CaptureRequest.CONTROL_AE_LOCK, CaptureRequest.CONTROL_AWB_LOCK, CaptureRequest.FLASH_MODE,
      CaptureRequest.CONTROL_ZOOM_RATIO, CaptureRequest.SCALER_CROP_REGION,
      CaptureRequest.CONTROL_AF_REGIONS, CaptureRequest.CONTROL_AE_REGIONS, CaptureRequest.CONTROL_AWB_REGIONS,
      CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, CaptureRequest.JPEG_ORIENTATION, CaptureRequest.JPEG_QUALITY,
      CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
  };
}
