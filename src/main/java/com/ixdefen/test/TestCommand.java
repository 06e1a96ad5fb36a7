package com.ixdefen.test;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixdefen.YehudaTestCamera;
import com.ixdefen.common.ICallback;

/**
 * Base of every test step: start() runs execute() and reports back with the command itself.
 * TResult is the type getResult() returns, though callers often use the raw type.
 */
abstract public class TestCommand<TResult> {


  public TestCommand(ReactContext context, String name) {
    this.context = context;
    this.name = name;
  }

  private Exception error = null;

  private YehudaTestCamera camera = null;

  private String commandRun = "undefined";

  private  ReactContext context;

  private  String name;

  private TestCommand nextCommand;

  private  TResult result;

  public TResult getResult(){

    return this.result;
  }



  protected void setResult(TResult result) {

    this.result = result;
  }

  /**
   * Emits to JavaScript through the React Native device event emitter.
   */
  protected void sendEvent(String eventName, WritableMap params) {
    context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }


  public ReactContext getContext() {

    return this.context;
  }

  public String getName() {

    return this.name;
  }

  public String getCommandRun() {
    return this.commandRun;
  }


  public void setCommandRun(String commandRun) {
    this.commandRun = commandRun;
  }


  /**
   * Returns this so calls can be chained.
   */
  public TestCommand setNextCommand(TestCommand nextCommand) {
    this.nextCommand = nextCommand;
    return this;
  }

  public TestCommand getNextCommand(){
    return this.nextCommand;
  }

  public Exception getError(){
    return this.error;
  }


  public TestCommand setCamera(YehudaTestCamera camera) {
    this.camera = camera;
    return this;
  }


  protected YehudaTestCamera getCamera() {
    return this.camera;
  }


  /**
   * Starts the execution of the command. When the function is done , the callback is called.
   * In case of an error the error is reported.
   * In case of success, the error is null
   * @param callback
   */
  public void start(ICallback<TestCommand> callback) {
    Log.w("TEST_COMMAND_START", this.name);
    long startTime = System.currentTimeMillis();
    // The error is stored before the outer callback runs, so the callback can read getError();
    // null means success. The outer callback fires each time execute's callback fires, so each
    // subclass should call it once.
    this.execute((Exception err) -> {
      long endTime = System.currentTimeMillis();
      Log.w("TEST_COMMAND_END", "Finished  " + this.name + ", took " + (endTime-startTime) + " ms");
      this.error = err;
      callback.callback(this);
    });
  }


  /**
   * Executes the command logic. The command need to override this method with logic, which is
   * different from the other commands.
   * @param callback
   */
  protected abstract void execute(ICallback<Exception> callback);


}
