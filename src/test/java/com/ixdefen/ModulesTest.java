/*
 * Robolectric tests of the native modules: each test calls a module method by name through JsHost
 * and compares the promise outcome text. Every test gets a fresh host and a new temporary
 * directory, dir, for its pictures. The image tests check results with OpenCV, and the network
 * tests use the TCP box JsHost listens on.
 */
package com.ixdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.ui.PlayerView;
import host.JsHost;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
  private JsHost host;
  private File dir;

  @Before
  public void boot() throws Exception {
    host = JsHost.boot();
    dir = Files.createTempDirectory("modules").toFile();
  }

  @After
  public void close() throws Exception {
    host.close();
  }

  @Test
  public void startCreatesTheModulesAndViewManagersOfAppPackage() {
    // These are the names under which the modules from AppPackage register.
    for (String name : new String[] {"AppVideoPlayer", "ImageCorrection", "NetworkCommunicator", "RedFilter", "YehudaTestModule"}) {
      assertNotNull(name, host.context.getNativeModule(name));
    }
    assertSame(host.activity, host.context.getCurrentActivity());
    // RTCVideoStreamingView yields a PlayerView and RTCYehudaTest a YehudaTestCamera.
    assertTrue(host.createView(1, "RTCVideoStreamingView", null) instanceof PlayerView);
    assertTrue(host.createView(2, "RTCYehudaTest", null) instanceof YehudaTestCamera);
  }

  @Test
  public void moduleCheck() {
    assertEquals("resolve \"Hello from AppVideoPlayer\"", host.call("AppVideoPlayer", "moduleCheck"));
  }

  @Test
  public void checkOpenCvAndCorrectImage() {
    assertEquals("resolve \"Open Cv Loaded\"", host.call("ImageCorrection", "checkOpenCv"));
    File out = new File(dir, "out.jpg");
    assertEquals("resolve \"OK\"", host.call("ImageCorrection", "correctImage", "examples/picture.jpg", out.getPath()));
    assertEquals(64, Imgcodecs.imread(out.getPath()).cols());
    // A missing input rejects with "Error: ". A target in a folder that does not exist rejects
    // with the full target path.
    assertTrue(host.call("ImageCorrection", "correctImage", new File(dir, "none.png").getPath(), out.getPath()).startsWith("reject Error: "));
    assertEquals("reject Error: Could not write " + dir + "/none/out.jpg",
        host.call("ImageCorrection", "correctImage", "examples/picture.jpg", new File(dir, "none/out.jpg").getPath()));
  }

  @Test
  public void correctedPixelsFollowTheCalibrationMatrixScaledToTheBrightest() {
    // Channel values vary by row and column, so every pixel and channel gives a different product
    // with the matrix.
    Mat src = new Mat(6, 8, CvType.CV_8UC3);
    for (int r = 0; r < 6; r++) {
      for (int c = 0; c < 8; c++) src.put(r, c, new byte[] {(byte) (c * 30), (byte) (r * 40), (byte) (200 - c * 10 - r * 5)});
    }
    String in = new File(dir, "in.png").getPath();
    String out = new File(dir, "out.png").getPath();
    Imgcodecs.imwrite(in, src);
    assertEquals("resolve \"OK\"", host.call("ImageCorrection", "correctImage", in, out));
    double[][] m = {{0.693, 0.051, -0.050, -3.629}, {0.192, 0.551, -0.043, -2.184}, {0.185, 0.198, 0.475, -3.571}};
    double[][][] v = new double[6][8][3];
    double max = 0;
    for (int r = 0; r < 6; r++) {
      for (int c = 0; c < 8; c++) {
        double[] px = src.get(r, c);
        for (int k = 0; k < 3; k++) {
          // The expected value applies row k of m to the pixel's three stored channel values plus
          // the offset, tracking the largest result over the whole picture.
          v[r][c][k] = m[k][0] * px[0] + m[k][1] * px[1] + m[k][2] * px[2] + m[k][3];
          max = Math.max(max, v[r][c][k]);
        }
      }
    }
    Mat got = Imgcodecs.imread(out);
    for (int r = 0; r < 6; r++) {
      for (int c = 0; c < 8; c++) {
        for (int k = 0; k < 3; k++) {
          // Each value is then scaled so that the largest becomes 255, rounded and clamped to
          // 0..255, within a tolerance of one.
          double want = Math.max(0, Math.min(255, Math.rint(v[r][c][k] * 255 / max)));
          assertEquals(r + "," + c + "," + k, want, got.get(r, c)[k], 1.0);
        }
      }
    }
    Imgcodecs.imwrite(in, new Mat(6, 8, CvType.CV_8UC3, Scalar.all(0)));
    assertEquals("resolve \"OK\"", host.call("ImageCorrection", "correctImage", in, out));
    // An all-black input must give an all-black output.
    assertEquals(0, Core.countNonZero(Imgcodecs.imread(out, Imgcodecs.IMREAD_GRAYSCALE)));
  }

  @Test
  public void networkCommunicatorTalksToTheBox() {
    // sendCommand resolves with the box's reply text.
    assertEquals("resolve true", host.call("NetworkCommunicator", "connectToSocket", "127.0.0.1", JsHost.tcpPort()));
    assertEquals("resolve \"<A>\"", host.call("NetworkCommunicator", "sendCommand", "<L2,40>"));
    assertEquals("resolve \"<A0,40,0>\"", host.call("NetworkCommunicator", "sendCommand", "<S>"));
    assertEquals("resolve true", host.call("NetworkCommunicator", "isConnected"));
    assertEquals("resolve true", host.call("NetworkCommunicator", "disconnectFromSocket"));
    assertEquals("resolve false", host.call("NetworkCommunicator", "isConnected"));
  }

  @Test
  public void refusedConnectionResolvesWithTheErrorText() throws Exception {
    // Opening and closing a server socket yields a free port, so the connection is refused.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // A refused connection resolves rather than rejects, with the error text. Later calls resolve
    // "Not connected".
    assertTrue(host.call("NetworkCommunicator", "connectToSocket", "127.0.0.1", port).startsWith("resolve \"Connection refused"));
    assertEquals("resolve \"Not connected\"", host.call("NetworkCommunicator", "sendCommand", "<S>"));
    assertEquals("resolve \"Not connected\"", host.call("NetworkCommunicator", "disconnectFromSocket"));
  }

  /**
   * Fixed settings: threshold 30, contrast 100, brightness -10.
   */
  private String redFilter(String light, String dark, String intensities) {
    return host.call("RedFilter", "runRedFilter", "{\"lightPicture\": \"" + light + "\", \"darkPicture\": \"" + dark
        + "\", \"redFilterIntensities\": " + intensities + ", \"blackHPThreshold\": 30, \"contrastAdjust\": 100, \"brightnessAdjust\": -10}");
  }

  @Test
  public void runRedFilterWritesOnePictureAnIntensity() throws Exception {
    File light = new File(dir, "light.jpg");
    Files.copy(new File("examples/picture.jpg").toPath(), light.toPath());
    String outcome = redFilter(light.getPath(), "examples/picture.jpg", "[50, 100]");
    JSONArray paths = new JSONArray(outcome.substring("resolve ".length()));
    assertEquals(2, paths.length());
    for (int i = 0; i < 2; i++) {
      // The output files sit in the light picture's folder and keep its size.
      assertEquals(dir.getCanonicalPath(), new File(paths.getString(i)).getParent());
      assertEquals(48, Imgcodecs.imread(paths.getString(i)).rows());
    }
  }

  @Test
  public void redBelowTheThresholdIsBlackAndTheRestIsWeightedThenContrastAndBrightness() throws Exception {
    Mat light = new Mat(16, 16, CvType.CV_8UC3, new Scalar(50, 50, 50));
    Mat dark = new Mat(16, 16, CvType.CV_8UC3, new Scalar(0, 0, 20));
    // Columns 8 to 15 form the right half, which has red 100.
    dark.submat(0, 16, 8, 16).setTo(new Scalar(0, 0, 100));
    String lightPath = new File(dir, "l.png").getPath();
    String darkPath = new File(dir, "d.png").getPath();
    Imgcodecs.imwrite(lightPath, light);
    Imgcodecs.imwrite(darkPath, dark);
    String outcome = redFilter(lightPath, darkPath, "[50]");
    Mat out = Imgcodecs.imread(new JSONArray(outcome.substring("resolve ".length())).getString(0));
    double[] left = out.get(4, 2);
    double[] right = out.get(4, 13);
    assertEquals(90, left[0], 3);
    assertEquals(90, left[2], 3);
    assertEquals(90, right[1], 3);
    assertEquals(190, right[2], 3);
  }

  @Test
  public void redFilterRejectsBadConfigAndMissingPictures() {
    // Unparsable config rejects with a JSON error, and a missing light picture rejects with an
    // execution error.
    assertTrue(host.call("RedFilter", "runRedFilter", "{not json").startsWith("reject JSON Exception error: "));
    assertTrue(redFilter(new File(dir, "none.jpg").getPath(), "examples/picture.jpg", "[50]").startsWith("reject Execution Error: "));
  }
}
