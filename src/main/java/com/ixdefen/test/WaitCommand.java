/*
 * Completes a test step after a fixed number of milliseconds set through setDelay. It uses an
 * Android CountDownTimer whose finish handler stores true as the result and reports success with a
 * null error.
 */
package com.ixdefen.test;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.common.ICallback;

import java.util.Timer;

public class WaitCommand extends TestCommand<Boolean> {

  private Timer timer = new Timer();

  private Handler handler;
  private int delay;
  private final String TAG = "WaitCommand";


  public WaitCommand(ReactContext context, String name) {
    super(context, name);
  }


  public WaitCommand setDelay(int msDelay) {
    this.delay = msDelay;

    return this;
  }


  @Override
  protected void execute(ICallback<Exception> callback) {

    Log.d(TAG, "Waiting for " + this.delay + "ms");

    this.handler = new Handler(Looper.getMainLooper());

    // Ticks do nothing, so completion comes only from onFinish once the delay in milliseconds has
    // elapsed.
    CountDownTimer waitCounter = new CountDownTimer(delay, delay) {

      @Override
      public void onTick(long millisUntilFinished) {

      }

      @Override
      public void onFinish() {
        // Ends the timer's thread, which would otherwise outlive the command.
        timer.cancel();
        setResult(true);
        callback.callback(null);
      }
    };


    waitCounter.start();
  }
}
