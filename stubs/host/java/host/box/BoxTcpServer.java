package host.box;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Stand-in for the box's TCP end: reads writeUTF frames "$<command>" and answers each with one
 * line from the box's protocol.
 */
public final class BoxTcpServer extends LoopbackServer {
  private final Function<String, String> protocol;

  public BoxTcpServer(int port, Function<String, String> protocol) throws IOException {
    super(port, "box-tcp");
    this.protocol = protocol;
  }

  @Override
  protected void handle(Socket client) throws IOException {
    DataInputStream in = new DataInputStream(client.getInputStream());
    OutputStream out = client.getOutputStream();
    while (true) {
      String frame = in.readUTF();
      String command = frame.startsWith("$") ? frame.substring(1) : frame;
      out.write((protocol.apply(command) + "\n").getBytes(StandardCharsets.US_ASCII));
      out.flush();
    }
  }
}
