package com.ixdefen.test;

import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.YehudaTestCamera;
import com.ixdefen.bluetooth.YehudaBLEManager;
import com.ixdefen.camera.IImageCaptureCallback;
import com.ixdefen.common.ICallback;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command which sets the exposure and takes a picture.
 * In parallel it stops the UV light after the configured delay.
 * uses exposure before taking the picture.
 * The result of this command is the resulting image full path file
 */
public class TakeGlowPictureCommand extends TestCommand {


  private YehudaTestCamera camera;
  private ReactContext currentContext;

  private int exposure;
  private int delay;

  YehudaBLEManager bleManager;

  /**
   * Exposure is clamped to 0..100 and delay to at least 0 ms. A missing key or a null config gives
   * 0. A non-integer value throws a RuntimeException out of the constructor.
   */
  public TakeGlowPictureCommand(ReactContext context, String name, YehudaTestCamera camera, YehudaBLEManager bleManager, JSONObject config) {
    super(context, name);
    this.camera = camera;
    this.currentContext = context;
    this.bleManager = bleManager;


    int tempExposure = 0;
    int tempDelay = 0;
    try {
      tempExposure = (config != null && config.has("exposure")) ? config.getInt("exposure") : 0;
      tempDelay = (config != null && config.has("delay")) ? config.getInt("delay") : 0;
    } catch (JSONException e) {

      throw new RuntimeException(e);

    }


    if (tempExposure < 0) {
      tempExposure = 0;
    }
    if (tempExposure > 100) {
      tempExposure = 100;
    }
    if (tempDelay < 0) {
      tempDelay = 0;
    }


    delay = tempDelay;
    exposure = tempExposure;
  }

  @Override
  protected void execute(ICallback callback) {

    // Completed once the picture is taken and the UV light is stopped
    CountDownLatch latch = new CountDownLatch(2);
    // A capture error, reported once the UV light is stopped too.
    Exception[] captureError = {null};

    long StartTime = System.currentTimeMillis();

    Log.w("GLOWING_PICTURE", "Take Glowing starter");

    // The camera work is queued on the UI queue thread, while the light stop below is scheduled
    // right away. So the delay counts from execute, not from the capture.
    getContext().runOnUiQueueThread(() -> {


      Log.w("GLOWING_PICTURE", "Take picture started ");

      camera.setExposure(this.exposure, (Boolean res) -> {


        Log.w("GLOWING_PICTURE", "Exposure set in " + (System.currentTimeMillis() - StartTime));

        camera.capture(getName() +"_", new IImageCaptureCallback() {


          @Override
          public void success(String path) {

            Log.w("GLOWING_PICTURE", "Picture taken successfully in " + (System.currentTimeMillis() - StartTime));
            setResult(path);
            latch.countDown();
          }


          @Override
          public void error(String errorMsg) {

            captureError[0] = new Exception(errorMsg);
            latch.countDown();
          }
        });
      });
    });


    // Built here but only started after delay ms.
    SendLightsCommand sendLightsCommand = new SendLightsCommand(currentContext, bleManager, "stopUvLight", BLECommandBuilder.startLed(3, 0));

    // new Handler() binds to the calling thread's Looper, so execute must run on a thread that has
    // one.
    new Handler().postDelayed(() -> {

      sendLightsCommand.start((TestCommand cmd) -> {
        Log.w("GLOWING_PICTURE", "Led stopped in " + (System.currentTimeMillis() - StartTime));
        latch.countDown();
      });

    }, delay);

    // Waiting blocks, so it happens on a fresh thread, and the command's callback runs on that
    // thread. It runs only after the picture is taken or failed and the light stop has reported back.
    new Thread(() -> {
      try {
        latch.await();
        callback.callback(captureError[0]);
      } catch (InterruptedException e) {
        callback.callback(new Exception(e));
      }
    }).start();
  }
}
