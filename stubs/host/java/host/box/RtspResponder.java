/*
 * Replies to each RTSP request on the connection, but SETUP and PLAY get 405, so unlike a real
 * camera's RTSP server it never sets up or sends a video stream.
 */
package host.box;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the box camera's RTSP end: answers OPTIONS, and DESCRIBE with an SDP for one H.264
 * stream; any other method gets 405.
 */
public final class RtspResponder extends LoopbackServer {
  private static final String SDP = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Yehuda box camera\r\n"
      + "c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:track1\r\n";

  public RtspResponder(int port) throws IOException {
    super(port, "box-rtsp");
  }

  @Override
  protected void handle(Socket client) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
    OutputStream out = client.getOutputStream();
    for (String request = in.readLine(); request != null; request = in.readLine()) {
      String cseq = "0";
      for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        if (header.toLowerCase().startsWith("cseq:")) cseq = header.substring(5).trim();
      }
      String method = request.split(" ")[0];
      String answer;
      if (method.equals("OPTIONS")) {
        answer = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nPublic: OPTIONS, DESCRIBE\r\n\r\n";
      } else if (method.equals("DESCRIBE")) {
        answer = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nContent-Type: application/sdp\r\nContent-Length: "
            + SDP.length() + "\r\n\r\n" + SDP;
      } else {
        answer = "RTSP/1.0 405 Method Not Allowed\r\nCSeq: " + cseq + "\r\n\r\n";
      }
      out.write(answer.getBytes(StandardCharsets.UTF_8));
      out.flush();
    }
  }
}
