/*
 * Process-wide singleton that owns the BLE scanner and runs one scan at a time, in one of two
 * modes that share the scanning flag, the handler and the current scan callback. findYehudaDevices
 * scans all devices, connects to each new one whose name starts with "yehuda" to read its
 * firmware, and reports the growing device map; it always ends through the timeout, which calls
 * onFail. findPeripheral filters by one address and ends on the first match or after SCAN_PERIOD.
 * A call made while a scan runs returns without calling back.
 */
package com.ixdefen.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.common.ISuccessFailCallback;
import com.ixdefen.test.SendGetFirmwareCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BluetoothManager {

    private final String TAG = "BluetoothManager";
    /**
     * Created lazily from the first context passed in; contexts passed in later calls are ignored.
     */
    private static BluetoothManager instance;
    /**
     * Timeout in milliseconds, used only by findPeripheral; findYehudaDevices takes its timeout
     * from the caller.
     */
    private static final long SCAN_PERIOD = 10000;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothDevice currentDevice = null;
    /**
     * Guards both scan modes; it is cleared by the timeout, by a scan failure or by a
     * findPeripheral match, but not by stopScan.
     */
    private boolean scanning;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the singleton, so the
     * timeout runnables run on that thread.
     */
    private Handler handler = new Handler();
    private ScanCallback scanCallback;
    private ReactContext context;
    /**
     * Replaced at the start of each device search, and the same map instance is handed to every
     * onSuccess during that search.
     */
    private HashMap<String, PeripheralInfo> yehudaDevices = new HashMap<>();

    private BluetoothManager(ReactContext context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothLeScanner = adapter.getBluetoothLeScanner();
    }

    public static BluetoothManager getInstance(ReactContext context) {
        if (instance == null)
            instance = new BluetoothManager(context);
        return instance;
    }

    /**
     * Stops the scanner only; the flag stays set and the pending timeout still runs later,
     * clearing the flag and calling the callback's onFail.
     */
    public void stopScan() {
        if (!scanning)
            return;

        if (bluetoothLeScanner == null)
            return;

        if (scanCallback == null)
            return;

        bluetoothLeScanner.stopScan(scanCallback);

    }

    public void findYehudaDevices(int timeout, ISuccessFailCallback<HashMap<String, PeripheralInfo>> callback) {
        if (scanning) {
            return;
        }
        scanning = true;
        // A timeout left by an earlier scan would stop this one and fail that scan's callback again.
        handler.removeCallbacksAndMessages(null);
        // The scanner is fetched again for every scan rather than reused from the constructor.
        bluetoothLeScanner = adapter.getBluetoothLeScanner();
        yehudaDevices = new HashMap<>();
        // Each address is handled once per scan, even if it advertises repeatedly and even if its
        // name does not match.
        HashMap<String, Boolean> deviceScanned = new HashMap<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (deviceScanned.containsKey(device.getAddress()))
                    return;
                deviceScanned.put(device.getAddress(), true);
                Log.w(TAG, "Device scanned: " + device.getAddress());
                String deviceName = device.getName();
                if (deviceName != null) {
                    // The match ignores case, e.g. "YEHUDA-01" qualifies after lowercasing with
                    // Locale.ROOT.
                    if (deviceName.toLowerCase(Locale.ROOT).startsWith("yehuda") && !yehudaDevices.containsKey(device.getAddress()))
                    {
                        YehudaBLEManager manager = new YehudaBLEManager(context, device);
                        SendGetFirmwareCommand command = new SendGetFirmwareCommand(context, manager, "my-get-firmware");
                        // The firmware result holds the device type at index 0 and the four
                        // version parts at 1 to 4; the int casts truncate, e.g. 2.0 becomes 2. The
                        // device is disconnected whether or not the read succeeded.
                        command.start((sender) -> {
                            if (command.getError() == null) {
                                float[] firmwareInfo = command.getResult();
                                PeripheralInfo info = new PeripheralInfo();
                                info.address = device.getAddress();
                                info.name = deviceName;
                                info.deviceType = (int)firmwareInfo[0];
                                info.firmwareMajorVersion = (int)firmwareInfo[1];
                                info.firmwareProtocolVersion = (int)firmwareInfo[2];
                                info.firmwareMinorVersion = (int)firmwareInfo[3];
                                info.firmwareDebugVersion = (int)firmwareInfo[4];
                                yehudaDevices.put(info.address, info);
                                callback.onSuccess(yehudaDevices);
                            }
                            manager.disconnect().enqueue();
                        });
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The timeout stays posted, so after this failure it will still run and call
                // onFail a second time.
                callback.onFail("Device detection failed");
                scanning = false;
            }
        };

        // The timeout is the only end of a device search, and it always reports failure; found
        // devices reach the caller only through the earlier onSuccess calls.
        handler.postDelayed(() -> {
            scanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
            callback.onFail("Device scanning timed out.");
        }, timeout);

        bluetoothLeScanner.startScan(scanCallback);

    }

    public void findPeripheral(String address, ISuccessFailCallback<BluetoothDevice> callback) {
        if (scanning) {
            return;
        }
        scanning = true;
        handler.removeCallbacksAndMessages(null);
        bluetoothLeScanner = adapter.getBluetoothLeScanner();
        currentDevice = null;
        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                Log.w(TAG, "Device scanned: " + device.getAddress());
                // Drops results delivered after the match but before the stop takes effect, so
                // onSuccess runs at most once per scan.
                if (currentDevice != null) {
                    return;
                }
                if (device.getAddress().equals(address)) {
                    currentDevice = device;
                    bluetoothLeScanner.stopScan(this);
                    callback.onSuccess(device);
                    scanning = false;
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                callback.onFail("Device detection failed");
                scanning = false;
            }
        };

        // After a match the flag is already clear, so this only stops the scanner again and skips
        // onFail; it fails only when no device was found.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanning = false;
                bluetoothLeScanner.stopScan(scanCallback);
                if (currentDevice == null) {
                    callback.onFail("Device scanning timed out.");
                }

            }
        }, SCAN_PERIOD);

        List<ScanFilter> filters = new ArrayList<>();
        // The filter limits results to the requested address, and low-latency mode favors speed of
        // discovery over power.
        filters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        bluetoothLeScanner.startScan(filters, settingsBuilder.build(), scanCallback);
    }

}
