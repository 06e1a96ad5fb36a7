/*
 * Runs a JSON-described sequence of test steps against one Bluetooth LE device and reports the
 * collected results once. run parses the steps, then initBT either reuses the static manager when
 * it is already bound to the same address or scans for the device and wraps it in a new manager.
 * initTestCommands turns the steps into a chain of commands linked by setNextCommand, and the
 * first one is started. Every finished step comes back to stepFinishedCallback, which records its
 * output and starts the next step, or ends the test with success or failure. run must come first,
 * since it sets the context and the result map the other methods use.
 */
package com.ixdefen;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.ixdefen.bluetooth.BluetoothManager;
import com.ixdefen.bluetooth.YehudaBLEManager;
import com.ixdefen.common.ICallback;
import com.ixdefen.common.ISuccessFailCallback;
import com.ixdefen.test.BLECommandBuilder;
import com.ixdefen.test.SendLightsCommand;
import com.ixdefen.test.TestCommand;
import com.ixdefen.test.TestCommandsBuilder;

import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import no.nordicsemi.android.ble.callback.AfterCallback;

import org.json.JSONArray;
import org.json.JSONException;

public class YehudaTest {
    /**
     * Static, so one connection is shared by all instances and kept between runs; initBT reuses it
     * and disconnect clears it.
     */
    private static YehudaBLEManager manager;
    private ReactApplicationContext context;
    private String deviceAddress;
    private ICallback<TestCommand> stepFinishedCallback;
    private ISuccessFailCallback<Dictionary<String,Object>> testFinishedCallback;
    private TestCommand currentCommand = null;
    /**
     * Holds each step's result under the step's name, plus the "commandsLog" list; run replaces it
     * at the start of every run.
     */
    private Hashtable<String, Object> testResult;
    private YehudaTestCamera camera;

    public YehudaTest(YehudaTestCamera camera) {
        this.camera = camera;
        // The callback passes itself to each next command, so every step in the chain reports back
        // here.
        stepFinishedCallback = new ICallback<TestCommand>() {
            @Override
            public void callback(TestCommand command) {
                if (command.getError() == null) {
                    ((List<Object>) testResult.get("commandsLog")).add(command.getCommandRun());

                    if(command.getResult() != null){
                        // A step with a null result adds no key, and a later step with the same
                        // name overwrites the earlier value.
                        testResult.put(command.getName(), command.getResult());
                    }

                    TestCommand nextCommand = command.getNextCommand();
                    if (nextCommand != null) {
                        currentCommand = nextCommand;
                        currentCommand.start(this);
                    }
                    else{
                        // The command with no next command ends the test, and the whole map, log
                        // included, goes to the caller.
                        testFinishedCallback.onSuccess(testResult);
                    }
                }
                else {

                    // The manager can already be null if disconnect ran meanwhile, or not connected
                    // when no step used it. In that case the failure is reported without waiting
                    // for a disconnect, which would never report back.
                    if (manager != null && manager.isConnected()) {
                        // test failed
                        manager.disconnect().then(new AfterCallback() {
                            @Override
                            public void onRequestFinished(BluetoothDevice device) {
                                // The failure is reported only after the disconnect request has
                                // finished.
                                testFinishedCallback.onFail(command.getError().getMessage());
                            }
                        }).enqueue();
                    } else {
                        testFinishedCallback.onFail(command.getError().getMessage());
                    }
                }
            }
        };
    }

    public void disconnect(String deviceAddress, ICallback<Boolean> callback){
        this.deviceAddress = deviceAddress;
        // Reports false when no connected device has this address.
        if (manager != null && manager.getDevice() != null && manager.getDevice().getAddress().equals(deviceAddress)) {
            // The callback gets true as soon as the disconnect is queued, not when it has
            // finished; nulling the manager makes the next run scan again.
            manager.disconnect().enqueue();
            manager = null;
            callback.callback(true);
        } else {
            callback.callback(false);
        }
    }

    public void stopLedAndDisconnect(String deviceAddress, ICallback<Boolean> callback){
        this.deviceAddress = deviceAddress;
        if (manager != null && manager.getDevice() != null && manager.getDevice().getAddress().equals(deviceAddress)) {
            // The callback ignores the step's error, so the disconnect follows whether the light
            // command worked or not.
            new SendLightsCommand(context,manager,"stopLed",BLECommandBuilder.startLed(1,0)).start(
                    new ICallback<TestCommand>() {
                        @Override
                        public void callback(TestCommand obj) {
                            disconnect(deviceAddress, callback);
                        } 
                    }
            );
        }
        else {
            disconnect(deviceAddress, callback);
        }
    }

    private void initTestCommands(ReactContext context, YehudaBLEManager manager, String deviceAddress, JSONArray stepsJSON) throws JSONException {
        List<TestCommand> commands = TestCommandsBuilder.createCommandsList(context,manager,deviceAddress, stepsJSON,camera,testResult);

        // Links each command to the one after it and never sets a next command on the last one.
        // For three commands this links 0 to 1 and 1 to 2. An empty list makes get(0) throw, and
        // run reports that as a failure.
        for(int i = 0; i< commands.size() -1; i++){
            TestCommand currCommand = commands.get(i);
            currCommand.setNextCommand(commands.get(i+1));
        }
        currentCommand = commands.get(0);
    }
    private void initBT(ISuccessFailCallback<YehudaBLEManager> callback) {
        if (manager != null && manager.getDevice() != null){

            // A manager bound to another address is disposed and replaced by a fresh scan; one
            // bound to the same address is handed back without scanning.
            if (manager.getDevice().getAddress().equals(deviceAddress)) {
                callback.onSuccess(manager);
                return;
            }
            else {
                manager.dispose();
            }
        }
        BluetoothManager.getInstance(context).findPeripheral(deviceAddress, new ISuccessFailCallback<BluetoothDevice>() {
            @Override
            public void onSuccess(BluetoothDevice device) {
                // The new manager replaces the static one before the caller sees it.
                manager = new YehudaBLEManager(context,device);
                callback.onSuccess(manager);
            }

            @Override
            public void onFail(String error) {
                Log.e("YehudaTest", "initBT onFail: "+error );
                ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(new Exception("YehudaTest_initBT_onFail: "+error));

                // The caller only gets a generic message; the scan error itself goes to the log
                // and to Crashlytics.
                callback.onFail("Could not scan device.");
            }
        });
    }

    public void run(ReactApplicationContext context, String deviceAddress, String steps, ISuccessFailCallback<Dictionary<String,Object>> testFinishedCallback) {
        Log.i("TEST_COMMAND_START","=====STARTED RUNNING TEST=====");

        this.context = context;
        this.deviceAddress = deviceAddress;

        JSONArray stepsJSON;

        try{
            // Parsing happens before any Bluetooth work, so bad JSON fails at once without a scan.
            stepsJSON = new JSONArray(steps);
        }
        catch(Exception e){
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(new Exception("YehudaTest_run: "+e.getMessage()));

            testFinishedCallback.onFail("Invalid steps JSON.");
            return;
        }

        // Stored only after parsing succeeds; a parse failure is reported through the parameter.
        this.testFinishedCallback = testFinishedCallback;

        testResult = new  Hashtable<String, Object>();
        testResult.put("commandsLog",new ArrayList<>());

        initBT(new ISuccessFailCallback<YehudaBLEManager>() {
            @Override
            public void onSuccess(YehudaBLEManager result) {
                try{
                    manager = result;

                    initTestCommands(context, manager,deviceAddress,stepsJSON);
                }
                catch (Exception e){
                    ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(new Exception("YehudaTest_initBt: "+e.getMessage()));

                    // Also reached when the step list is empty, because currentCommand is then
                    // never set.
                    testFinishedCallback.onFail("Steps could not be initialized, bad JSON type in parameters.");
                    return;
                }
                // Kept outside the try, so an exception from the first step is not reported as a
                // parameter error.
                currentCommand.start(stepFinishedCallback);
            }

            @Override
            public void onFail(String error) {
                ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(new Exception("YehudaTest_initBt_onFail:"+error));

                testFinishedCallback.onFail(error);
            }
        });
    }
}
