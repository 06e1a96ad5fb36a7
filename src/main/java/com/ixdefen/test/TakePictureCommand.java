package com.ixdefen.test;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.YehudaTestCamera;
import com.ixdefen.camera.IImageCaptureCallback;
import com.ixdefen.common.ICallback;

/**
 * A command which sets the exposure and takes a picture.
 * uses exposure before taking the picture.
 * The result of this command is the resulting image full path file
 */
public class TakePictureCommand extends TestCommand {


  private YehudaTestCamera camera;
  private int exposure;


  public TakePictureCommand(ReactContext context, String name, int exposure , YehudaTestCamera camera) {
    super(context, name);
    this.camera = camera;
    this.exposure = exposure;
  }


  @Override
  protected void execute(ICallback callback) {


    getContext().runOnUiQueueThread(() -> {

      // Capture starts whatever res reports. Exposure is used as passed; the 0..100 clamping
      // happens in TestCommandsBuilder.
      camera.setExposure(this.exposure, (Boolean res) -> {

        camera.capture(getName() +"_", new IImageCaptureCallback() {


          @Override
          public void success(String path) {

            // The result is set before the callback, so getResult already holds the path when the
            // caller reads it.
            setResult(path);
            callback.callback(null);
          }


          @Override
          public void error(String errorMsg) {

            callback.callback(new Exception(errorMsg));
          }
        });
      });
    });
  }
}
