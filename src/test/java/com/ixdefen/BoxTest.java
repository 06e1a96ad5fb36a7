/*
 * Robolectric tests that drive the box-test module through JsHost, booted fresh before each test
 * and closed after it. host.call returns the promise outcome as text, such as "resolve ..." or
 * "reject CODE: message". host.events lists emitted events in order, host.box records the frames
 * the box received and answers them, and host.peripheral stands for the device. Runs are built
 * from JSON steps with step() and sent to one box address by run().
 */
package com.ixdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import com.facebook.react.bridge.Promise;
import com.ixdefen.bluetooth.YehudaBLEManager;
import com.ixdefen.common.ISuccessFailCallback;
import host.JsHost;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BoxTest {
  /**
   * The address of the box JsHost provides; a run aimed at any other address fails its scan.
   */
  private static final String BOX = "AA:BB:CC:DD:EE:01";
  // The extended segment 0x0080 (0x800 bytes) moves the records at 0xB800 into the image at 0xC000.
  private static final String FIRMWARE = ":0200000200807C\n:10B80000000102030405060708090A0B0C0D0E0FC0\n"
      + ":08B81000AAAAAAAAAAAAAAAAE0\n:00000001FF";
  private JsHost host;

  @Before
  public void boot() throws Exception {
    host = JsHost.boot();
  }

  @After
  public void close() throws Exception {
    host.close();
  }

  /**
   * config is raw JSON inserted as is, and null leaves the key out. For example, step("wait",
   * "delay", "{\"time\": 100}") gives {"name": "wait", "command": "delay", "config": {"time":
   * 100}}.
   */
  private static String step(String name, String command, String config) {
    return "{\"name\": \"" + name + "\", \"command\": \"" + command + "\"" + (config == null ? "" : ", \"config\": " + config) + "}";
  }

  /**
   * cameraTag names the camera view a run may use; the tests pass 0 when they created no view.
   */
  private String run(int cameraTag, String... steps) {
    return host.call("YehudaTestModule", "runYehudaTest", cameraTag, BOX, "[" + String.join(",", steps) + "]");
  }

  /**
   * True once the shadowed GATT link to the box has been closed.
   */
  private boolean boxDisconnected() {
    return shadowOf(host.peripheral.getGatt()).isClosed();
  }

  @Test
  public void findYehudaDevicesReportsTheBoxWithItsFirmwareThenStops() throws Exception {
    assertEquals("resolve null", host.call("YehudaTestModule", "findYehudaDevices", 1));
    assertEquals(2, host.events.size());
    // Each event text is "event NAME payload". The payload maps each found address to JSON text,
    // so the value is parsed a second time.
    JSONObject found = new JSONObject(host.events.get(0).substring("event BleManagerDiscoverPeripheral ".length()));
    JSONObject box = new JSONObject(found.getString(BOX));
    assertEquals("Yehuda-Box", box.getString("name"));
    assertEquals(7, box.getInt("deviceType"));
    assertEquals("1.2.3.0", box.getString("firmwareVersion"));
    assertEquals("event BleManagerStopScan null", host.events.get(1));
    // The box is connected to read its firmware, then released.
    assertTrue(host.waitFor(this::boxDisconnected, 2000));
    assertEquals("resolve null", host.call("YehudaTestModule", "stopScan"));
    assertEquals("event BleManagerStopScan null", host.events.get(2));
  }

  @Test
  public void runYehudaTestRunsEveryStepKind() throws Exception {
    // The view tag 1 matches the tag given to run. The wait lets the camera bind before picture
    // steps need it.
    YehudaTestCamera camera = (YehudaTestCamera) host.createView(1, "RTCYehudaTest", null);
    assertTrue(host.waitFor(() -> ReflectionHelpers.getField(camera, "camera") != null, 10000));
    // One step of each kind. The red filter step names "glowPicture", the key under which the
    // glowing picture step stores its picture.
    String outcome = run(1,
        step("wait", "delay", "{\"time\": 100}"),
        step("whiteLed", "startLed", "{\"led\": 1, \"intensity\": 50}"),
        step("status", "getStatus", null),
        step("firmware", "getFirmware", null),
        step("light", "takePicture", "{\"exposure\": 50}"),
        step("uvLed", "startLed", "{\"led\": 3, \"intensity\": 100}"),
        step("glow", "takeGlowingPicture", "{\"exposure\": 20, \"delay\": 200}"),
        step("red", "redFilter", "{\"lightPicture\": \"light\", \"darkPicture\": \"glowPicture\", \"redFilterIntensities\": [50, 100], "
            + "\"blackHPThreshold\": 30, \"contrastAdjust\": 10, \"brightnessAdjust\": 5}"),
        step("corrected", "colorCorrectImages", null),
        step("update", "updateFirmware", "{\"firmwareContent\": " + JSONObject.quote(FIRMWARE) + "}"),
        step("off", "stopLeds", null));
    // The outcome resolves with a JSON string; wrapping it in an array lets getString unquote it
    // into the object text.
    JSONObject result = new JSONObject(new JSONArray("[" + outcome.substring("resolve ".length()) + "]").getString(0));
    assertTrue(result.getBoolean("wait"));
    assertEquals("[50,0,0]", result.getJSONArray("status").toString());
    assertEquals("[7,1,2,3,0]", result.getJSONArray("firmware").toString());
    // The update step's result equals the firmware step's reply numbers.
    assertEquals("[7,1,2,3,0]", result.getJSONArray("update").toString());
    assertTrue(result.getBoolean("off"));
    assertEquals(2, result.getJSONArray("red").length());
    // The correction step replaced both picture paths in the results with their _corrected copies.
    for (String picture : new String[] {"light", "glowPicture"}) {
      assertTrue(result.getString(picture), result.getString(picture).endsWith("_corrected.jpg") && new File(result.getString(picture)).isFile());
    }
    assertEquals(2, result.getJSONArray("corrected").length());
    // commandsLog holds the frame each step recorded, in step order, with "undefined" for steps
    // that recorded none.
    assertEquals("[\"undefined\",\"<L1,50>\",\"<S>\",\"<F>\",\"undefined\",\"<L3,100>\",\"undefined\",\"undefined\",\"undefined\",\"undefined\",\"<L1,0>\"]",
        result.getJSONArray("commandsLog").toString());
    // "<L3,0>" reached the box even though no step logged it.
    assertTrue(host.box.getReceived().contains("<L3,0>"));
    // The two data records of FIRMWARE reach the box as download frames.
    assertTrue(host.box.getReceived().contains("<D00C00000000102030405060708090A0B0C0D0E0F>"));
    assertTrue(host.box.getReceived().contains("<D10C00000AAAAAAAAAAAAAAAA>"));
    List<String> progress = new ArrayList<>();
    for (String event : host.events) progress.add(event.replace("event FIRMWARE_PROGRESS_UPDATE ", ""));
    // The assertion covers every event, so the update emitted exactly these five progress events
    // and nothing else was recorded.
    assertEquals("[{\"progress\":5}, {\"progress\":10}, {\"progress\":50}, {\"progress\":90}, {\"progress\":100}]", progress.toString());
  }

  @Test
  public void aDelayStepLeavesNoTimerThreadBehind() {
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    assertTrue(run(0, step("wait", "delay", "{\"time\": 10}")).startsWith("resolve "));
    assertTrue(host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)), 2000));
  }

  @Test
  public void pictureStepsFailTheRunWhenTheCameraCannotShoot() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    host.createView(1, "RTCYehudaTest", null);
    assertTrue(run(1, step("light", "takePicture", null)).startsWith("reject EUNSPECIFIED: "));
    assertTrue(run(1, step("glow", "takeGlowingPicture", null)).startsWith("reject EUNSPECIFIED: "));
    assertTrue(host.box.getReceived().contains("<L3,0>"));
  }

  @Test
  public void resetAndDisconnectStopsTheLedThenDisconnects() {
    assertTrue(run(0, step("on", "startLed", "{\"led\": 1, \"intensity\": 80}")).startsWith("resolve "));
    assertEquals("resolve null", host.call("YehudaTestModule", "resetAndDisconnect", BOX));
    assertTrue(host.waitFor(this::boxDisconnected, 2000));
    assertEquals("<L1,0>", host.box.getReceived().get(host.box.getReceived().size() - 1));
  }

  @Test
  public void disconnectBoxWithDisconnects() {
    assertEquals("resolve null", host.call("YehudaTestModule", "disconnectBoxWith", BOX));
    assertTrue(run(0, step("status", "getStatus", null)).startsWith("resolve "));
    assertFalse(boxDisconnected());
    assertEquals("resolve null", host.call("YehudaTestModule", "disconnectBoxWith", BOX));
    assertTrue(host.waitFor(this::boxDisconnected, 2000));
  }

  @Test
  public void aBoxThatNeverAnswersGetsThreeWritesThenTheRunDisconnectsAndRejects() {
    List<String> written = new ArrayList<>();
    host.peripheral.setResponder(message -> {
      written.add(message);
      return message.equals("<S>") ? null : host.box.answer(message);
    });
    assertEquals("reject EUNSPECIFIED: Tried for 3 times to send write command.",
        run(0, step("on", "startLed", "{\"led\": 1, \"intensity\": 80}"), step("status", "getStatus", null)));
    assertEquals(List.of("<L1,80>", "<S>", "<S>", "<S>"), written);
    assertTrue(host.waitFor(this::boxDisconnected, 2000));
  }

  @Test
  public void aMessageWithNoWriteCharacteristicFailsOnce() {
    YehudaBLEManager manager = new YehudaBLEManager(host.context, host.peripheral.getDevice());
    List<String> failures = new ArrayList<>();
    manager.sendMessage("<S>", new ISuccessFailCallback<BluetoothDevice>() {
      @Override public void onSuccess(BluetoothDevice device) {}
      @Override public void onFail(String error) { failures.add(error); }
    });
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertEquals(List.of("Device connection error."), failures);
  }

  @Test
  public void bluetoothTurnedOnAfterFirstUseStillFindsTheBox() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
    assertEquals("resolve null", host.call("YehudaTestModule", "stopScan"));
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    assertEquals("resolve null", host.call("YehudaTestModule", "findYehudaDevices", 1));
    assertTrue(host.events.get(1).startsWith("event BleManagerDiscoverPeripheral "));
  }

  @Test
  public void aFinishedRunIsNotFailedByTheTimeoutOfItsScan() {
    List<String> first = new CopyOnWriteArrayList<>();
    Promise promise = new Promise() {
      @Override public void resolve(Object value) { first.add("resolve"); }
      @Override public void reject(String code, Throwable e) { first.add("reject " + e.getMessage()); }
      @Override public void reject(Throwable e) { reject(null, e); }
    };
    String steps = "[" + step("status", "getStatus", null) + "]";
    // The run is called directly with its own promise; the last argument records any exception the
    // call throws.
    host.context.callNativeMethod("YehudaTestModule", "runYehudaTest", new Object[] {0, BOX, steps}, promise, e -> first.add("throw " + e));
    assertTrue(host.waitFor(() -> !first.isEmpty(), 10000));
    assertEquals("resolve null", host.call("YehudaTestModule", "disconnectBoxWith", BOX));
    assertEquals("reject EUNSPECIFIED: Could not scan device.", host.call("YehudaTestModule", "runYehudaTest", 0, "AA:BB:CC:DD:EE:02", steps));
    assertEquals(List.of("resolve"), first);
  }
}
