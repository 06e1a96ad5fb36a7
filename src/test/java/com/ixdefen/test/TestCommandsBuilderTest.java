/*
 * Checks how TestCommandsBuilder.createCommandsList turns step JSON into commands: clamping,
 * case-insensitive command names, skipping unknown commands and rejecting steps without a name. It
 * also checks how runYehudaTest reports bad steps as promise rejections through JsHost.
 */
package com.ixdefen.test;

import static org.junit.Assert.*;

import com.facebook.react.bridge.ReactContext;
import host.JsHost;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TestCommandsBuilderTest {
  /**
   * Uses a ReactContext over the Robolectric application with the other collaborators null and an
   * empty table, which is enough for building commands without running them.
   */
  static List<TestCommand> build(String json) throws JSONException {
    return TestCommandsBuilder.createCommandsList(new ReactContext(RuntimeEnvironment.getApplication()), null, "id",
        new JSONArray(json), null, new Hashtable<>());
  }

  @Test
  public void buildsClampsAndSkips() throws Exception {
    // Of five steps, the unknown one is dropped, leaving four. Exposure 150 is clamped to 100 and
    // -5 to 0. The padded upper-case name still maps to takePicture.
    List<TestCommand> l = build("[{name:p1,command:takePicture,config:{exposure:150}},"
        + "{name:p2,command:' TAKEPICTURE ',config:{exposure:-5}},{name:mine,command:TakeGlowingPicture},"
        + "{name:x,command:unknown},{name:rf,command:redFilter,config:{lightPicture:a,darkPicture:b,"
        + "redFilterIntensity:40,blackHPThreshold:1,contrastAdjust:1,brightnessAdjust:0}}]");
    assertEquals(4, l.size());
    assertEquals(100, (int) ReflectionHelpers.getField(l.get(0), "exposure"));
    assertEquals(0, (int) ReflectionHelpers.getField(l.get(1), "exposure"));
    assertTrue(l.get(2) instanceof TakeGlowPictureCommand);
    // The command takes its own name, not the step name "mine".
    assertEquals("glowPicture", l.get(2).getName());
    assertArrayEquals(new float[] {40f}, ReflectionHelpers.getField(l.get(3), "redFilterIntensities"), 0f);
  }

  @Test(expected = JSONException.class)
  public void missingNameThrows() throws Exception {
    build("[{command:getStatus}]");
  }

  @Test
  public void badStepsRejectThroughModule() throws Exception {
    JsHost host = JsHost.boot();
    // A delay step without config fails inside the module; JsHost reports a rejection with no code
    // as EUNSPECIFIED.
    assertEquals("reject EUNSPECIFIED: Steps could not be initialized, bad JSON type in parameters.",
        host.call("YehudaTestModule", "runYehudaTest", 0, "AA:BB:CC:DD:EE:01", "[{\"name\":\"x\",\"command\":\"delay\"}]"));
    assertEquals("reject EUNSPECIFIED: Invalid steps JSON.",
        host.call("YehudaTestModule", "runYehudaTest", 0, "AA:BB:CC:DD:EE:01", "not json"));
  }
}
