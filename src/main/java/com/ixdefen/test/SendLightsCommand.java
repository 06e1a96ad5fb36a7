/*
 * Sends one LED frame and reports when the box answers. execute records the frame, and a Command
 * connects if needed and waits for a reply starting with "<A". On success the result is stored and
 * the callback gets null; on failure the error text is wrapped in an Exception.
 */
package com.ixdefen.test;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.bluetooth.YehudaBLEManager;
import com.ixdefen.command.Command;
import com.ixdefen.command.CommandFactory;
import com.ixdefen.common.ICallback;
import com.ixdefen.common.ISuccessFailCallback;

/**
 * Sends an LED frame built by BLECommandBuilder.startLed. The result is true once the box accepts it.
 */
public class SendLightsCommand extends TestCommand<Boolean> {

  private YehudaBLEManager bleManager;
  private String message;

  public SendLightsCommand(ReactContext context, YehudaBLEManager bleManager, String name, String message) {
    super(context, name);
    this.bleManager = bleManager;
    this.message = message;
  }

  @Override
  protected void execute(ICallback<Exception> callback) {
    setCommandRun(message);
    Command command = CommandFactory.CreateCommand(bleManager, message, "<A");
    command.setOnDone(new ISuccessFailCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean result) {
        // Command reports success only with true, so the result is always true.
        setResult(result);
        callback.callback(null);
      }

      @Override
      public void onFail(String error) {
        callback.callback(new Exception(error));
      }
    });
    command.execute();
  }
}
