/*
 * Sends a query frame to the box and turns the accepted reply into numbers. execute records the
 * frame as the step's command and hands it to a Command, which connects if needed and waits for a
 * reply starting with "<A". On success, parseNumbers fills the result and the callback gets null;
 * a parse error or a send failure goes to the callback as an exception instead.
 */
package com.ixdefen.test;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.bluetooth.YehudaBLEManager;
import com.ixdefen.command.Command;
import com.ixdefen.command.CommandFactory;
import com.ixdefen.common.ICallback;
import com.ixdefen.common.ISuccessFailCallback;

/**
 * Asks the box for its status. The result holds the numbers of the reply, e.g. "<A1,0,30>" gives
 * {1, 0, 30}.
 */
public class SendGetStatusCommand extends TestCommand<float[]> {

  private YehudaBLEManager bleManager;
  private String message;

  public SendGetStatusCommand(ReactContext context, YehudaBLEManager bleManager, String name) {
    this(context, bleManager, name, BLECommandBuilder.getStatus());
  }

  /**
   * Package-private so that same-package subclasses such as SendGetFirmwareCommand can send
   * another frame and reuse the parsing.
   */
  SendGetStatusCommand(ReactContext context, YehudaBLEManager bleManager, String name, String message) {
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
        try {
          // The reply is set before onSuccess runs, so it is read here. A non-numeric field throws
          // NumberFormatException, which fails the step.
          setResult(parseNumbers(command.getReply()));
        } catch (NumberFormatException e) {
          callback.callback(e);
          return;
        }
        callback.callback(null);
      }

      @Override
      public void onFail(String error) {
        callback.callback(new Exception(error));
      }
    });
    command.execute();
  }

  /**
   * The comma separated numbers between "<A" and ">".
   */
  static float[] parseNumbers(String reply) {
    int end = reply.indexOf('>');
    // Skips the two characters of "<A". Without a '>', the body runs to the end of the reply. For
    // example, "<A1, 0,30>" gives the body "1, 0,30", which parses to {1, 0, 30}.
    String body = reply.substring(2, end < 0 ? reply.length() : end).trim();
    // A bare "<A>" has an empty body and gives an empty array rather than a parse error.
    if (body.isEmpty()) {
      return new float[0];
    }
    String[] parts = body.split(",");
    float[] numbers = new float[parts.length];
    for (int i = 0; i < parts.length; ++i) {
      numbers[i] = Float.parseFloat(parts[i].trim());
    }
    return numbers;
  }
}
