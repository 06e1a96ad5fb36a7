/*
 * Bridges JS calls to Bluetooth device discovery and to device test runs. findYehudaDevices hands
 * the search to the shared BluetoothManager singleton and reports devices as
 * "BleManagerDiscoverPeripheral" events, resolving its promise only when the search fails or times
 * out. runYehudaTest looks up the camera view on the UI queue thread, runs a YehudaTest and
 * resolves with its result dictionary serialized to a JSON string. The two disconnect methods
 * build a YehudaTest with no view and resolve once it calls back.
 */
package com.ixdefen.Modules.YehudaTest;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.ixdefen.Modules.RedFilter.RedFilterModule;
import com.ixdefen.YehudaTest;
import com.ixdefen.YehudaTestCamera;
import com.ixdefen.bluetooth.BluetoothManager;
import com.ixdefen.bluetooth.PeripheralInfo;
import com.ixdefen.common.ISuccessFailCallback;

import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@ReactModule(name = RedFilterModule.NAME)
public class YehudaTestModule extends ReactContextBaseJavaModule {
    public static final String NAME = "YehudaTestModule";
    private final ReactApplicationContext context;

    public YehudaTestModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Sends to the JS device event emitter; params may be null, as the stop-scan events pass.
     */
    private void sendEvent(String eventName, WritableMap params) {
        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void stopScan(Promise promise) {
        // BluetoothManager.stopScan returns early when no scan is active, but the stop event and
        // the resolve below still happen in every case.
        BluetoothManager.getInstance(context).stopScan();
        sendEvent("BleManagerStopScan", null);
        promise.resolve(null);
    }

    @ReactMethod
    public void findYehudaDevices(int timeout, Promise promise) {
        // The JS timeout is in seconds and is converted to milliseconds, e.g. 10 becomes 10000 for
        // the handler delay. If a scan is already running, BluetoothManager returns without
        // calling back, so this promise stays pending.
        BluetoothManager.getInstance(context).findYehudaDevices(timeout * 1000, new ISuccessFailCallback<HashMap<String, PeripheralInfo>>() {
            @Override
            public void onSuccess(HashMap<String, PeripheralInfo> data) {
                WritableMap result = new WritableNativeMap();
                for (Map.Entry<String, PeripheralInfo> entry : data.entrySet()) {
                    String key = entry.getKey();
                    PeripheralInfo info = entry.getValue();
                    JSONObject object = new JSONObject();
                    try {
                        object.put("id", info.address);
                        object.put("name", info.name);
                        object.put("deviceType", info.deviceType);
                        object.put("firmwareVersion", String.format("%s.%s.%s.%s",
                                info.firmwareMajorVersion,
                                info.firmwareProtocolVersion,
                                info.firmwareMinorVersion,
                                info.firmwareDebugVersion));
                        result.putString(key, object.toString());
                    } catch (Exception ex) {
                        // An entry that fails to serialize is only recorded and left out; the
                        // other entries are still sent.
                        ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(ex);
                    }
                }
                sendEvent("BleManagerDiscoverPeripheral", result);
            }

            @Override
            public void onFail(String reason) {
                sendEvent("BleManagerStopScan", null);
                ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(new Exception("findYehudaDevices method failed with: " + reason));
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void disconnectBoxWith(String destId, Promise promise) {
        // A test with no camera view is enough to disconnect; the promise resolves with null
        // whatever success value the callback receives.
        YehudaTest test = new YehudaTest(null);
        test.disconnect(destId, (success) -> {
            promise.resolve(null);
        });
    }

    @ReactMethod
    public void resetAndDisconnect(String destId, Promise promise) {
        // Same pattern as disconnectBoxWith, but the test stops the LED before disconnecting.
        YehudaTest test = new YehudaTest(null);
        test.stopLedAndDisconnect(destId, (success) -> {
            promise.resolve(null);
        });
    }

    @ReactMethod
    public void runYehudaTest(int cameraTag, String deviceAddress, String steps, Promise promise) {
        try {
            Log.w("YehudaTest", "runYehudaTest called");
            // The module is fetched on the calling thread, while resolveView and the test start
            // run inside runOnUiQueueThread because React Native views are accessed on the UI
            // thread.
            UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);
            context.runOnUiQueueThread(() -> {
                YehudaTestCamera view = null;
                // A tag of 0 means no camera, so the test runs with a null view.
                if (cameraTag != 0) {
                    view = (YehudaTestCamera) uiManager.resolveView(cameraTag);
                }
                YehudaTest test = new YehudaTest(view);
                test.run(context, deviceAddress, steps, new ISuccessFailCallback<Dictionary<String, Object>>() {
                    @Override
                    public void onSuccess(Dictionary<String, Object> data) {
                        JSONObject returnObject = new JSONObject();
                        Enumeration<String> keys = data.keys();
                        try {
                            while (keys.hasMoreElements()) {
                                String key = keys.nextElement();
                                Object o = data.get(key);
                                if (o instanceof Boolean) {
                                    returnObject.put(key, o);
                                } else if (o instanceof String) {
                                    returnObject.put(key, o);
                                } else if (o instanceof String[]) {
                                    String[] arr = (String[]) o;
                                    JSONArray jsonArray = new JSONArray();

                                    for (int i = 0; i < arr.length; i++) {
                                        jsonArray.put(i, arr[i]);
                                    }
                                    returnObject.put(key, jsonArray);
                                } else if (o instanceof float[]) {
                                    float[] arr = (float[]) o;
                                    JSONArray jsonArray = new JSONArray();
                                    for (int i = 0; i < arr.length; i++) {
                                        // Each float widens to double; JSONArray.put(int, double)
                                        // throws JSONException for NaN or infinite values, which
                                        // the catch below turns into a rejection.
                                        jsonArray.put(i, arr[i]);
                                    }
                                    returnObject.put(key, jsonArray);
                                } else if (o instanceof List) {
                                    List list = (List) o;
                                    Object[] arr = list.toArray();
                                    JSONArray jsonArray = new JSONArray();
                                    for (int i = 0; i < arr.length; i++) {
                                        // A null element in the list throws here and is likewise
                                        // caught below and rejected.
                                        jsonArray.put(i, arr[i].toString());
                                    }
                                    returnObject.put(key, jsonArray);
                                } else {
                                    // Any other type, e.g. an Integer, goes through this
                                    // callback's own onFail, which records and rejects the
                                    // promise; the return stops the resolve from also running.
                                    onFail("Unsupported result type");
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            promise.reject(new Exception("Could not serialize test result"));
                            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(ex);
                            return;
                        }
                        promise.resolve(returnObject.toString());
                    }

                    @Override
                    public void onFail(String reason) {
                        ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(new Exception("Test Run failed: " + reason));
                        promise.reject(new Exception(reason));
                    }
                });
            });

        } catch (Exception ex) {
            // Only covers exceptions on the calling thread, such as fetching the module or
            // scheduling the task; failures inside the UI-thread lambda do not reach here. The
            // rejection message appends the stack trace to the exception message.
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(ex);
            promise.reject(new Exception(ex.getMessage() + Arrays.toString(ex.getStackTrace())));
        }
    }
}
