package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.ixdefen.MainActivity;
import com.ixdefen.MainApplication;
import com.ixdefen.YehudaTest;
import com.ixdefen.YehudaTestCamera;
import com.ixdefen.bluetooth.BluetoothManager;
import host.box.BoxTcpServer;
import host.box.RtspResponder;
import host.box.SimulatedYehudaPeripheral;
import host.box.YehudaBox;
import host.camera.FakeCameras;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The JS side of the app (the host's part, a stand-in): boots MainApplication and MainActivity under
 * Robolectric, starts the device stand-ins (the box over BLE, TCP and RTSP; the camera), calls the
 * native modules and views as JavaScript does, and reports each promise's outcome and every event.
 * Not a test (surefire's default includes skip it): {@code mvn -q test -Dtest=JsHost -Dcalls=FILE}
 * plays a calls file. Settings (system properties): box.name, box.address, box.firmware, box.tcpPort,
 * box.rtspPort, camera.image, wait.
 */
@RunWith(RobolectricTestRunner.class)
public class JsHost {
  private static BoxTcpServer tcpServer;
  private static RtspResponder rtspResponder;
  private static volatile YehudaBox currentBox;

  public MainActivity activity;
  public ReactApplicationContext context;
  public YehudaBox box;
  public SimulatedYehudaPeripheral peripheral;
  /** Every event emitted to JavaScript, as "event NAME JSON". */
  public final List<String> events = new CopyOnWriteArrayList<>();
  private PrintStream out;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Set<TextureView> composited = Collections.newSetFromMap(new WeakHashMap<>());
  private boolean cameraUsed;

  public static String setting(String name, String fallback) {
    return System.getProperty(name, fallback);
  }

  /** The loopback port of the box's TCP end (a free one unless box.tcpPort names one). */
  public static int tcpPort() {
    return tcpServer.getPort();
  }

  /** The loopback port of the box camera's RTSP end (a free one unless box.rtspPort names one). */
  public static int rtspPort() {
    return rtspResponder.getPort();
  }

  /** Starts the device stand-ins and the app, as a fresh process. */
  public static JsHost boot() throws IOException {
    JsHost host = new JsHost();
    host.start();
    return host;
  }

  private void start() throws IOException {
    // Statics of an earlier start in this JVM stand for a process that has ended.
    ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
    ReflectionHelpers.setStaticField(YehudaTest.class, "manager", null);
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    FakeCameras.install(app);
    String[] numbers = setting("box.firmware", "7,1,2,3,0").split(",");
    int[] firmware = new int[5];
    for (int i = 0; i < firmware.length; i++) firmware[i] = Integer.parseInt(numbers[i].trim());
    box = new YehudaBox(firmware);
    currentBox = box;
    peripheral = new SimulatedYehudaPeripheral(setting("box.name", "Yehuda-Box"), setting("box.address", "AA:BB:CC:DD:EE:01"), box);
    peripheral.advertise();
    if (tcpServer == null) {
      tcpServer = new BoxTcpServer(Integer.parseInt(setting("box.tcpPort", "0")), command -> currentBox.answer(command));
      rtspResponder = new RtspResponder(Integer.parseInt(setting("box.rtspPort", "0")));
    }
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    context = ((MainApplication) activity.getApplication()).getReactNativeHost().getReactContext();
    context.addEventListener((name, data) -> {
      String line = "event " + name + " " + json(data);
      events.add(line);
      if (out != null) out.println(line);
    });
    composite();
  }

  /** The renderer's part: a TextureView gets its SurfaceTexture once it is attached. */
  private void composite() {
    for (TextureView view : textureViews(activity.getWindow().getDecorView())) {
      if (view.isAttachedToWindow() && view.getSurfaceTextureListener() != null && composited.add(view)) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
      }
    }
    main.postDelayed(this::composite, 100);
  }

  private static List<TextureView> textureViews(View view) {
    List<TextureView> found = new ArrayList<>();
    if (view instanceof TextureView) found.add((TextureView) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(textureViews(((ViewGroup) view).getChildAt(i)));
    }
    return found;
  }

  /** Plugs a USB device with this vendor id (FTDI's is 0x0403) into the phone, permission granted. */
  public static void attachUsbDevice(int vendorId) {
    ClassParameter<Boolean> no = ClassParameter.from(boolean.class, false);
    UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
        ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, vendorId),
        ClassParameter.from(int.class, 0x6001), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
        ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "FTDI"), ClassParameter.from(String.class, "box serial"),
        ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
        ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Default()), no, no, no, no, no);
    Application app = RuntimeEnvironment.getApplication();
    shadowOf((UsbManager) app.getSystemService(Application.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
  }

  /** Ends what outlives the app in this JVM: CameraX's process-wide provider. */
  public void close() throws Exception {
    if (cameraUsed) {
      com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(activity);
      waitFor(future::isDone, 10000);
      idle(200); // the views' own listeners on the provider run first
      ProcessCameraProvider provider = future.get();
      provider.unbindAll();
      waitFor(provider.shutdownAsync()::isDone, 10000);
    }
  }

  /**
   * Runs the loopers until done holds or ms of real time pass; virtual time follows real time, so
   * the app's timers and the devices' threads keep their pace. Returns done's last value.
   */
  public boolean waitFor(BooleanSupplier done, long ms) {
    ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
    long deadline = System.nanoTime() + ms * 1_000_000;
    while (true) {
      looper.idle();
      if (done.getAsBoolean()) return true;
      if (System.nanoTime() > deadline) return false;
      looper.poll(10);
      looper.idleFor(Duration.ofMillis(10));
    }
  }

  public void idle(long ms) {
    waitFor(() -> false, ms);
  }

  /**
   * Calls Module.method as JavaScript does and waits for its promise: "resolve JSON",
   * "reject CODE: MESSAGE", "throw EXCEPTION", or "pending" when the wait setting runs out.
   */
  public String call(String module, String method, Object... args) {
    AtomicReference<String> outcome = new AtomicReference<>();
    Promise promise = new Promise() {
      @Override public void resolve(Object value) { outcome.compareAndSet(null, "resolve " + json(value)); }
      @Override public void reject(String code, Throwable e) { outcome.compareAndSet(null, "reject " + code + ": " + e.getMessage()); }
      @Override public void reject(Throwable e) { reject("EUNSPECIFIED", e); }
    };
    context.callNativeMethod(module, method, args, promise, e -> outcome.compareAndSet(null, "throw " + e));
    return waitFor(() -> outcome.get() != null, Long.parseLong(setting("wait", "30000"))) ? outcome.get() : "pending";
  }

  private UIManagerModule uiManager() {
    return context.getNativeModule(UIManagerModule.class);
  }

  public View createView(int tag, String className, JSONObject props) {
    View view = uiManager().createView(tag, className, toMap(props));
    cameraUsed |= view instanceof YehudaTestCamera;
    idle(100);
    return view;
  }

  public void updateView(int tag, JSONObject props) {
    uiManager().updateView(tag, toMap(props));
    idle(100);
  }

  public void dropView(int tag) {
    uiManager().dropView(tag);
    idle(100);
  }

  /** A finger down and up at (x, y) of the view, then time for a single tap to be confirmed. */
  public void tap(int tag, float x, float y) {
    View view = uiManager().resolveView(tag);
    long down = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle(500);
  }

  /** Two fingers on the view's diagonal around its centre, moved until their span is factor times larger. */
  public void pinch(int tag, float factor) {
    View view = uiManager().resolveView(tag);
    float from = factor >= 1 ? 180 : 180 / factor;
    long down = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(fingers(view, down, 0, MotionEvent.ACTION_DOWN, 1, from));
    view.dispatchTouchEvent(fingers(view, down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
    for (int step = 1; step <= 6; step++) {
      view.dispatchTouchEvent(fingers(view, down, 10 + 20 * step, MotionEvent.ACTION_MOVE, 2, from * (1 + (factor - 1) * step / 6)));
    }
    float to = from * factor;
    view.dispatchTouchEvent(fingers(view, down, 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
    view.dispatchTouchEvent(fingers(view, down, 160, MotionEvent.ACTION_UP, 1, to));
    idle(200);
  }

  private static MotionEvent fingers(View view, long down, long at, int action, int count, float span) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    float half = (float) (span / 2 / Math.sqrt(2));
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      float sign = i == 0 ? -1 : 1;
      coords[i].x = view.getWidth() / 2f + sign * half;
      coords[i].y = view.getHeight() / 2f + sign * half;
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    return MotionEvent.obtain(down, down + at, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  private static Map<String, Object> toMap(JSONObject props) {
    Map<String, Object> map = new HashMap<>();
    if (props == null) return map;
    for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, props.isNull(key) ? null : props.opt(key));
    }
    return map;
  }

  /** A value as JavaScript receives it, in JSON. */
  public static String json(Object value) {
    if (value instanceof String) return JSONObject.quote((String) value);
    return String.valueOf(value);
  }

  /** Plays the calls file given by -Dcalls (format: README). */
  @Test
  public void run() throws Exception {
    String calls = System.getProperty("calls");
    if (calls == null) throw new IllegalArgumentException("give -Dcalls=FILE");
    System.setProperty("box.tcpPort", setting("box.tcpPort", "18080"));
    System.setProperty("box.rtspPort", setting("box.rtspPort", "18554"));
    JsHost host = boot();
    host.out = System.out;
    for (String line : Files.readAllLines(Path.of(calls))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      JSONArray call = new JSONArray(line);
      String what = call.getString(0);
      switch (what) {
        case "createView":
          System.out.println(what + " " + call.getInt(1) + " -> " + host.createView(call.getInt(1), call.getString(2), call.optJSONObject(3)).getClass().getSimpleName());
          break;
        case "updateView":
          host.updateView(call.getInt(1), call.optJSONObject(2));
          System.out.println(what + " " + call.getInt(1) + " -> ok");
          break;
        case "dropView":
          host.dropView(call.getInt(1));
          System.out.println(what + " " + call.getInt(1) + " -> ok");
          break;
        case "tap":
          host.tap(call.getInt(1), (float) call.getDouble(2), (float) call.getDouble(3));
          break;
        case "pinch":
          host.pinch(call.getInt(1), (float) call.getDouble(2));
          break;
        case "wait":
          host.idle(call.getLong(1));
          break;
        default:
          Object[] args = new Object[call.length() - 1];
          for (int i = 0; i < args.length; i++) args[i] = call.isNull(i + 1) ? null : call.get(i + 1);
          String[] name = what.split("\\.", 2);
          System.out.println(what + " -> " + host.call(name[0], name[1], args));
      }
    }
    host.close();
  }
}
