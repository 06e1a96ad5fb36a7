package host.box;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the box's BLE radio, on Robolectric's Bluetooth shadows. It advertises, accepts a
 * GATT connection, offers the service with two notify characteristics and one write characteristic,
 * and answers each frame written with a notification from the responder (the box's protocol by
 * default; null stays silent). Every GATT callback is posted to the main looper, as a real stack
 * delivers them.
 */
public final class SimulatedYehudaPeripheral {
    public static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static final UUID NOTIFY_1 = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    public static final UUID NOTIFY_2 = UUID.fromString("49535343-4C8A-39B3-2F49-511CFF073B7E");
    public static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final String address;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<UUID> notifying = new HashSet<>();
    private Function<String, String> responder;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public SimulatedYehudaPeripheral(String name, String address, YehudaBox box) {
        this.name = name;
        this.address = address;
        this.responder = box::answer;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() { return device; }
    /** The GATT client of the latest connection, or null. */
    public BluetoothGatt getGatt() { return gatt; }
    public void setResponder(Function<String, String> responder) { this.responder = responder; }

    /** Makes the device visible to the scans started from now on. */
    public void advertise() {
        // Each scan result carries a fixed RSSI of -60 dBm, while a real radio reports a varying
        // one.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()),
                -60, SystemClock.elapsedRealtimeNanos());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    private void sendNotification(UUID characteristic, String text) {
        // The reply goes out as one notification of any length; over real GATT a notification
        // holds at most the ATT MTU minus 3 bytes, which is 20 by default.
        byte[] value = text.getBytes(StandardCharsets.US_ASCII);
        BluetoothGatt g = gatt;
        main.post(() -> {
            if (g == null || !notifying.contains(characteristic)) {
                return; // a real device sends nothing while the CCCD is off
            }
            app.onCharacteristicChanged(g, g.getService(SERVICE).getCharacteristic(characteristic), value);
        });
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notifyCharacteristic(NOTIFY_1));
        service.addCharacteristic(notifyCharacteristic(NOTIFY_2));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        // Without this, ShadowBluetoothGatt.setCharacteristicNotification returns false.
        shadowGatt.allowCharacteristicNotification(service.getCharacteristic(NOTIFY_1));
        shadowGatt.allowCharacteristicNotification(service.getCharacteristic(NOTIFY_2));
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Relay());
        // Robolectric's connectGatt reports no connection by itself.
        main.post(() -> shadowGatt.notifyConnection(address));
    }

    private static BluetoothGattCharacteristic notifyCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06); // flags: LE general discoverable, no BR/EDR
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1); out.write(0x09); out.write(n, 0, n.length); // complete local name
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        out.write(17); out.write(0x07); out.write(uuid.array(), 0, 16); // complete 128-bit service UUIDs
        return out.toByteArray();
    }

    /** Stands between ShadowBluetoothGatt and the app's callback: answers, and posts. */
    private final class Relay extends BluetoothGattCallback {
        /**
         * Callbacks not overridden in Relay, such as characteristic or descriptor reads, fall to
         * BluetoothGattCallback's empty defaults, so the app never gets them, whereas a real stack
         * delivers them.
         */
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD)) {
                UUID c = d.getCharacteristic().getUuid();
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) notifying.remove(c);
                else notifying.add(c);
            }
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String message = new String(c.getValue(), StandardCharsets.US_ASCII);
            main.post(() -> app.onCharacteristicWrite(g, c, status));
            if (c.getUuid().equals(WRITE)) {
                String reply = responder.apply(message);
                if (reply != null) sendNotification(NOTIFY_1, reply);
            }
        }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> app.onMtuChanged(g, mtu, status));
        }
    }
}
