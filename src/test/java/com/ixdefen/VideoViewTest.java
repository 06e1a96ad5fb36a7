/*
 * Drives the streaming video view through JsHost as JavaScript would. Each test creates an
 * RTCVideoStreamingView whose url points at a loopback RTSP port and calls AppVideoPlayer play or
 * stop by view tag. It then checks the promise strings and the "event NAME JSON" lines in
 * host.events. A fresh host is booted before each test and closed after it, so events never carry
 * over between tests.
 */
package com.ixdefen;

import static org.junit.Assert.*;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import host.JsHost;
import java.net.ServerSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
  private JsHost host;

  @Before public void boot() throws Exception { host = JsHost.boot(); }
  @After public void close() throws Exception { host.close(); }

  /**
   * Builds the url from the given port, so callers can aim the view at the host's RTSP responder
   * or at a port with no listener; the cast assumes the view manager returns a PlayerView.
   */
  private PlayerView view(int tag, int port) throws Exception {
    return (PlayerView) host.createView(tag, "RTCVideoStreamingView",
        new JSONObject().put("url", "rtsp://127.0.0.1:" + port + "/stream").put("urlType", 0));
  }

  /**
   * Matches only the start of the name after "event ", so a longer event name with the same prefix
   * also counts.
   */
  private boolean sawEvent(String prefix) {
    return host.events.stream().anyMatch(e -> e.startsWith("event " + prefix));
  }

  @Test public void playsStreamWithGesturesThenStopsAndReleasesOnDrop() throws Exception {
    PlayerView view = view(2, JsHost.rtspPort());
    assertEquals("resolve true", host.call("AppVideoPlayer", "play", 2));
    assertTrue(host.waitFor(() -> host.events.contains("event playerStateChanged 3"), 10000));
    // State 2 must be recorded and must come before state 3 in the event list, not merely occur
    // somewhere.
    int buffering = host.events.indexOf("event playerStateChanged 2");
    assertTrue(buffering >= 0 && buffering < host.events.indexOf("event playerStateChanged 3"));
    assertFalse(sawEvent("playerError"));
    host.tap(2, 100, 100);
    assertTrue(host.events.contains("event onPress \"On press happened\""));
    host.pinch(2, 1.5f);
    // The value starts at index 16 because "event pinchZoom " is 6 + 9 + 1 characters; a pinch of
    // 1.5 must report at least one zoom above 1.
    assertTrue(host.events.stream().filter(e -> e.startsWith("event pinchZoom "))
        .anyMatch(e -> Float.parseFloat(e.substring(16)) > 1));
    assertEquals("resolve true", host.call("AppVideoPlayer", "stop", 2));
    assertTrue(host.waitFor(() -> host.events.contains("event playerStateChanged 1"), 5000));
    // stop leaves the player alive; only dropView releases it.
    ExoPlayer player = (ExoPlayer) view.getPlayer();
    assertFalse(player.isReleased());
    host.dropView(2);
    assertTrue(player.isReleased());
  }

  @Test public void eachViewKeepsItsOwnPlayerAndAClearedUrlLeavesItEmpty() throws Exception {
    // Null props reach the manager as an empty map, so this view starts with no url until
    // updateView gives it one.
    PlayerView first = (PlayerView) host.createView(4, "RTCVideoStreamingView", null);
    PlayerView second = view(5, JsHost.rtspPort());
    host.updateView(4, new JSONObject().put("url", "rtsp://127.0.0.1:" + JsHost.rtspPort() + "/stream"));
    assertEquals("resolve true", host.call("AppVideoPlayer", "play", 4));
    ExoPlayer firstPlayer = (ExoPlayer) first.getPlayer(), secondPlayer = (ExoPlayer) second.getPlayer();
    host.dropView(5);
    assertTrue(secondPlayer.isReleased());
    assertFalse(firstPlayer.isReleased());
    // JSONObject.NULL becomes a null map value in the host, which clears the url so play resolves
    // false.
    host.updateView(4, new JSONObject().put("url", JSONObject.NULL));
    assertEquals("resolve false", host.call("AppVideoPlayer", "play", 4));
    host.dropView(4);
  }

  @Test public void refusedStreamEmitsPlayerErrorAndTagZeroResolvesFalse() throws Exception {
    int port;
    // Binding port 0 and closing the socket yields a port with no listener, so the stream cannot
    // connect.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    view(3, port);
    // No view has tag 0, so both play and stop resolve false instead of throwing.
    assertEquals("resolve false", host.call("AppVideoPlayer", "play", 0));
    assertEquals("resolve false", host.call("AppVideoPlayer", "stop", 0));
    assertEquals("resolve true", host.call("AppVideoPlayer", "play", 3));
    assertTrue(host.waitFor(() -> sawEvent("playerError "), 15000));
    // With a failed connection the view must never report state 3.
    assertFalse(host.events.contains("event playerStateChanged 3"));
    host.dropView(3);
  }
}
