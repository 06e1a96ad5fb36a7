package host.box;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Part of the box stand-in: its network ends, on this machine's loopback only: each accepted client is served by
 * handle on a thread of its own until it disconnects.
 */
public abstract class LoopbackServer implements Closeable {
  private final ServerSocket server;

  protected LoopbackServer(int port, String name) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket client = server.accept();
          Thread t = new Thread(() -> {
            try (Socket c = client) {
              handle(c);
            } catch (IOException e) {
              // the client went away
            }
          }, name + "-client");
          t.setDaemon(true);
          t.start();
        } catch (IOException e) {
          // closed
        }
      }
    }, name);
    accept.setDaemon(true);
    accept.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  protected abstract void handle(Socket client) throws IOException;

  @Override
  public void close() throws IOException {
    server.close();
  }
}
