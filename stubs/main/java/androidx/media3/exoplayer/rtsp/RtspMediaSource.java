/*
 * Stand-in for media3-exoplayer-rtsp's RtspMediaSource (that artifact is not served here). It opens
 * the RTSP session with OPTIONS and DESCRIBE over TCP to the URL's host and port: a refused
 * connection or an answer other than 200 is a source error; a 200 with an SDP prepares a live
 * period with no renderable tracks (rendering video is a renderer's work).
 */
package androidx.media3.exoplayer.rtsp;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class RtspMediaSource extends BaseMediaSource {
  private static final int DEFAULT_PORT = 554;
  private static final int TIMEOUT_MS = 8000;

  /**
   * Unlike the library's Factory, this one is not a MediaSource.Factory and has no setters such as
   * setTimeoutMs or setForceUseRtpTcp, so every source uses port 554 by default and the 8 s
   * timeout.
   */
  public static final class Factory {
    public RtspMediaSource createMediaSource(MediaItem mediaItem) {
      return new RtspMediaSource(mediaItem);
    }
  }

  private final MediaItem mediaItem;
  @Nullable private volatile IOException error;
  @Nullable private volatile Socket socket;

  private RtspMediaSource(MediaItem mediaItem) {
    this.mediaItem = mediaItem;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  /**
   * The library's RtspMediaSource publishes its live timeline as soon as it is prepared and
   * reports session failures through its period; here the timeline waits until DESCRIBE succeeds
   * on a thread of its own, and a failure shows only in maybeThrowSourceInfoRefreshError.
   */
  @Override
  protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
    Handler playbackHandler = Util.createHandlerForCurrentLooper();
    Uri uri = mediaItem.localConfiguration.uri;
    Thread session = new Thread(() -> {
      try {
        describe(uri);
        playbackHandler.post(() -> refreshSourceInfo(new SinglePeriodTimeline(
            C.TIME_UNSET, /* isSeekable= */ false, /* isDynamic= */ true, /* useLiveConfiguration= */ false,
            /* manifest= */ null, mediaItem)));
      } catch (IOException e) {
        error = e;
      }
    }, "RtspMediaSource");
    session.setDaemon(true);
    session.start();
  }

  /** Sends OPTIONS, then DESCRIBE, and returns the SDP. */
  private String describe(Uri uri) throws IOException {
    Socket s = new Socket();
    socket = s;
    try {
      s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort()), TIMEOUT_MS);
      s.setSoTimeout(TIMEOUT_MS);
      Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      request(out, in, "OPTIONS " + uri + " RTSP/1.0\r\nCSeq: 1\r\n\r\n");
      // Only OPTIONS and DESCRIBE are sent, and the socket closes right after them; the library's
      // source goes on to SETUP and PLAY each track of the SDP and receive its RTP packets.
      String sdp = request(out, in, "DESCRIBE " + uri + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n");
      if (!sdp.startsWith("v=")) {
        throw new IOException("RTSP DESCRIBE gave no SDP");
      }
      return sdp;
    } finally {
      s.close();
    }
  }

  /** Sends one request and returns the body of its 200 answer. */
  private static String request(Writer out, BufferedReader in, String request) throws IOException {
    out.write(request);
    out.flush();
    String status = in.readLine();
    if (status == null || !status.matches("RTSP/1\\.0 200\\b.*")) {
      throw new IOException("RTSP " + request.substring(0, request.indexOf(' ')) + " answered " + status);
    }
    int length = 0;
    for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
      if (header.toLowerCase().startsWith("content-length:")) {
        length = Integer.parseInt(header.substring(15).trim());
      }
    }
    char[] body = new char[length];
    for (int read = 0; read < length; ) {
      int n = in.read(body, read, length - read);
      if (n < 0) {
        throw new IOException("RTSP answer ended early");
      }
      read += n;
    }
    return new String(body);
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    IOException e = error;
    if (e != null) {
      throw e;
    }
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    return new LivePeriod();
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {}

  @Override
  protected void releaseSourceInternal() {
    Socket s = socket;
    if (s != null) {
      try {
        s.close();
      } catch (IOException ignored) {
        // closing only
      }
    }
  }

  /** A live period whose session is described but that has no tracks to render. */
  private static final class LivePeriod implements MediaPeriod {
    @Override public void prepare(Callback callback, long positionUs) { callback.onPrepared(this); }
    @Override public void maybeThrowPrepareError() {}
    @Override public TrackGroupArray getTrackGroups() { return TrackGroupArray.EMPTY; }
    @Override public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
        SampleStream[] streams, boolean[] streamResetFlags, long positionUs) { return positionUs; }
    @Override public void discardBuffer(long positionUs, boolean toKeyframe) {}
    @Override public long readDiscontinuity() { return C.TIME_UNSET; }
    @Override public long seekToUs(long positionUs) { return positionUs; }
    @Override public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) { return positionUs; }
    @Override public long getBufferedPositionUs() { return C.TIME_END_OF_SOURCE; }
    @Override public long getNextLoadPositionUs() { return C.TIME_END_OF_SOURCE; }
    @Override public boolean continueLoading(LoadingInfo loadingInfo) { return false; }
    @Override public boolean isLoading() { return false; }
    @Override public void reevaluateBuffer(long positionUs) {}
  }
}
