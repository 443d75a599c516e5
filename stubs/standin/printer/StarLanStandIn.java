// The LAN side of the Star printer stand-in: StarPrinterDevice on TCP 9100 (print data and
// its replies) and 9101 (the status link: '2' and 50 bytes in, the ASB status out, then the
// connection is closed), as the published Star LAN interface manuals give them, and its answer to
// the LAN search on UDP 22222 (StarDiscoveryAnswerer).
package standin.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class StarLanStandIn implements AutoCloseable {
  public static final int RAW_PORT = 9100, STATUS_PORT = 9101, SEARCH_PORT = 22222;

  private final StarPrinterDevice device;
  private final String bindAddress;
  private final Set<Socket> connections = new HashSet<>();
  private ServerSocket raw, status;
  private DatagramSocket search;

  public StarLanStandIn(StarPrinterDevice device, String bindAddress) {
    this.device = device;
    this.bindAddress = bindAddress;
  }

  public StarPrinterDevice device() {
    return device;
  }

  public synchronized StarLanStandIn start() throws IOException {
    // The printer information request reports the LAN MAC address, as the LAN search does.
    device.services().setAddresses(Map.of("LaNmA", device.nicFields().get("macAddress")));
    raw = listen(RAW_PORT);
    status = listen(STATUS_PORT);
    accept(raw, this::serveRaw);
    accept(status, this::serveStatus);
    search = StarDiscoveryAnswerer.start(bindAddress, SEARCH_PORT, device::nicFields);
    return this;
  }

  /** Closes the open print connections, as a printer does when it drops a host. */
  public void dropConnections() throws IOException {
    synchronized (connections) {
      for (Socket socket : connections) socket.close();
      connections.clear();
    }
  }

  @Override
  public synchronized void close() throws IOException {
    if (raw != null) raw.close();
    if (status != null) status.close();
    if (search != null) search.close();
    dropConnections();
  }

  private ServerSocket listen(int port) throws IOException {
    ServerSocket server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
    return server;
  }

  private interface Service {
    void serve(Socket socket) throws IOException;
  }

  private void accept(ServerSocket server, Service service) {
    Thread acceptor = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket socket = server.accept();
          Thread worker = new Thread(() -> {
            try (Socket s = socket) {
              service.serve(s);
            } catch (IOException e) {
              // The host went away.
            }
          }, "star-stand-in-connection");
          worker.setDaemon(true);
          worker.start();
        } catch (IOException e) {
          return;
        }
      }
    }, "star-stand-in:" + server.getLocalPort());
    acceptor.setDaemon(true);
    acceptor.start();
  }

  private void serveRaw(Socket socket) throws IOException {
    synchronized (connections) {
      connections.add(socket);
    }
    OutputStream out = socket.getOutputStream();
    StarPrinterDevice.Connection connection = device.connect(reply -> {
      try {
        synchronized (out) {
          out.write(reply);
          out.flush();
        }
      } catch (IOException e) {
        // No one listens for the answer any more.
      }
    }, true);
    InputStream in = socket.getInputStream();
    byte[] buffer = new byte[4096];
    try {
      for (int n; (n = in.read(buffer)) != -1; ) connection.accept(buffer, 0, n);
    } finally {
      connection.end();
      synchronized (connections) {
        connections.remove(socket);
      }
    }
  }

  /** The request is read within 30 seconds; anything else than the status request ends the link. */
  private void serveStatus(Socket socket) throws IOException {
    socket.setSoTimeout(30000);
    byte[] request = socket.getInputStream().readNBytes(51);
    byte[] answer = device.statusLinkAnswer(request);
    if (answer != null) socket.getOutputStream().write(answer);
  }

  /**
   * java standin.printer.PrinterStandIn --mode star [--bind ADDRESS] [--model NAME]
   *     [--state online|offline|cover-open|paper-near-end|paper-empty] [--drawer open|closed]
   */
  public static void main(String[] args) throws Exception {
    String bind = "127.0.0.1", model = "TSP143IV (STR-001)";
    PrinterStandIn.State state = PrinterStandIn.State.ONLINE;
    boolean drawerOpen = false;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--mode": i++; break;
        case "--bind": bind = args[++i]; break;
        case "--model": model = args[++i]; break;
        case "--state": state = PrinterStandIn.State.valueOf(args[++i].toUpperCase().replace('-', '_')); break;
        case "--drawer": drawerOpen = args[++i].equals("open"); break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    StarPrinterDevice device = new StarPrinterDevice(model, state);
    device.setDrawerOpen(drawerOpen);
    device.onPrinted(line -> System.out.println("| " + line));
    new StarLanStandIn(device, bind).start();
    System.out.println("Star printer stand-in " + model + " on " + bind + ":" + RAW_PORT + "/" + STATUS_PORT + "/" + SEARCH_PORT + ", "
        + state + ", drawer " + (drawerOpen ? "open" : "closed"));
    Thread.currentThread().join();
  }
}
