/*
 * Nordic BleManager subclass for a single device. On connection it requires one GATT service,
 * keeps two notify characteristics and one write characteristic from it, and enables notifications
 * on the two in sequence. sendMessage writes an ASCII string without response and starts a
 * 2-second timer; a notification starting with acceptPrefix cancels the timer and fires the
 * success and reply callbacks, while each timer expiry retries until the count runs out and then
 * fails. Only one message is outstanding: a new sendMessage replaces the message, its callback and
 * the retry count.
 */
package com.ixdefen.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.ixdefen.common.ICallback;
import com.ixdefen.common.ISuccessFailCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.AfterCallback;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

public class YehudaBLEManager extends BleManager {
    private String TAG = "BLE MANAGER";
    private BluetoothDevice device;
    private String currentMessage;
    private ISuccessFailCallback<BluetoothDevice> currentMessageCallback;
    private ICallback<String> onReplyReceived;
    private ICallback<Boolean> onFail;
    private BluetoothGattCharacteristic notificationControlPoint;
    private BluetoothGattCharacteristic notificationControlPoint2;

    @Override
    public void log(int priority, String message) {
        // Always log to Logcat.
        Log.d(TAG, message);
    }

    @Override
    public int getMinLogPriority() {
        // Enable logging.
        return Log.VERBOSE;
    }

    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Field initializers run before this constructor body, so the timer is built with the 2000 ms
     * delay and 500 ms tick even though those fields are declared further down.
     */
    public YehudaBLEManager(final Context context, BluetoothDevice device) {
        super(context);

        this.device = device;
        currentTimer = new CountDownTimer(countdownTimerDelay, countdownTimerTick) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // With the count of 3 set by sendMessage, the first write is followed by retries
                // at counts 2 and 1, and the failure fires at 0: three writes in total and a
                // failure about 6 seconds after the first.
                currentRetries--;

                if (currentRetries <= 0) {
                    if (currentMessageCallback != null)
                        currentMessageCallback.onFail("Tried for 3 times to send write command.");
                    if (onFail != null)
                        onFail.callback(false);
                }
                else
                    write();
            }
        };
    }

    private int currentRetries = 0;
    private CountDownTimer currentTimer = null;
    private int countdownTimerDelay = 2000; //2 seconds
    private int countdownTimerTick = 500; //half a second
    /**
     * Replies that do not start with this prefix are ignored, and the retry timer keeps running.
     */
    private String acceptPrefix = "<A";

    public void setAcceptPrefix(String prefix) {
        acceptPrefix = prefix;
    }

    public void setOnReplyReceivedCallback(ICallback<String> onReplyReceivedCallback) {
        this.onReplyReceived = onReplyReceivedCallback;
    }

    public void setOnFailCallback(ICallback<Boolean> onFailCallback) {
        this.onFail = onFailCallback;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new BleManagerGattCallback() {

            @Override
            protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
                // If a service is found, store the reference to characteristics.
                final BluetoothGattService service = gatt.getService
                        (UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"));
                // Returning false reports the device as unsupported to BleManager, and the
                // characteristics are then not set.
                if (service != null) {
                    notificationControlPoint = service.getCharacteristic(UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"));
                    notificationControlPoint2 = service.getCharacteristic(UUID.fromString("49535343-4C8A-39B3-2F49-511CFF073B7E"));
                    writeCharacteristic = service.getCharacteristic(UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"));
                }
                return service != null;

            }

            @Override
            protected void initialize() {
                DataReceivedCallback callback = new DataReceivedCallback() {
                    @Override
                    public void onDataReceived(BluetoothDevice bluetoothDevice, Data data) {
                        // Decodes the bytes with the platform default charset before the prefix
                        // check.
                        String response = new String(data.getValue());
                        if (response.startsWith(acceptPrefix)) {
                            if (currentTimer != null) {
                                currentTimer.cancel();
                            }

                            if (currentMessageCallback != null) {
                                currentMessageCallback.onSuccess(bluetoothDevice);
                            }

                            if (onReplyReceived != null) {
                                onReplyReceived.callback(response);
                            }
                        }
                    }
                };
                // Both characteristics share one handler, so an accepted reply on either completes
                // the current message.
                setNotificationCallback(notificationControlPoint).with(callback);
                setNotificationCallback(notificationControlPoint2).with(callback);
                // The second enable is queued only after the first request finishes.
                enableNotifications(notificationControlPoint).then(new AfterCallback() {
                    @Override
                    public void onRequestFinished(BluetoothDevice device) {
                        enableNotifications(notificationControlPoint2).enqueue();
                    }
                }).enqueue();
            }


            @Override
            protected void onServicesInvalidated() {
                // Clearing these makes a later write report "Device connection error." instead of
                // writing to a characteristic from a lost connection.
                writeCharacteristic = null;
                notificationControlPoint = null;
                notificationControlPoint2 = null;
            }
        };

    }

    /**
     * Disables notifications on whichever characteristics are still held, then disconnects; all
     * three are queued requests.
     */
    public void dispose() {
        if (notificationControlPoint != null) {
            disableNotifications(notificationControlPoint).enqueue();
        }
        if (notificationControlPoint2 != null) {
            disableNotifications(notificationControlPoint2).enqueue();
        }
        disconnect().enqueue();

    }

    /**
     * Cancels a running timer first so every attempt gets the full 2 seconds. A missing write
     * characteristic fails the message at once without retrying, and that path does not call the
     * onFail callback.
     */
    private void write() {
        byte[] msg = currentMessage.getBytes(StandardCharsets.US_ASCII);
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        if (writeCharacteristic == null) {
            if (currentMessageCallback != null) {
                currentMessageCallback.onFail("Device connection error.");
            }
            return;
        }
        currentTimer.start();

        // With no-response writes there is no GATT acknowledgement, so the timer and the prefixed
        // notification are the only confirmation.
        writeCharacteristic(writeCharacteristic, msg, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE).enqueue();
    }

    /**
     * The message must be non-null, since write encodes it to bytes; resetting the count to 3
     * gives each message its own three attempts.
     */
    public void sendMessage(String message, ISuccessFailCallback<BluetoothDevice> callback) {
        currentMessage = message;
        currentMessageCallback = callback;
        currentRetries = 3;
        write();
    }
}
