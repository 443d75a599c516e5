// Stand-in for a network receipt printer: it listens on TCP (9100 by default), keeps what
// it receives and prints ESC/POS text as readable lines. Its state (online, offline, cover open,
// paper near end, paper empty) is set on the command line and answers status requests. As an Epson
// TM printer it also answers what EpsonFunctions says, and the discovery probe on UDP.
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class PrinterStandIn implements AutoCloseable {
  /** The printer's state, as its status replies report it. */
  public enum State { ONLINE, OFFLINE, COVER_OPEN, PAPER_NEAR_END, PAPER_EMPTY }

  private final String bindAddress;
  private final int port;
  private volatile State state;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final List<String> lines = new ArrayList<>();
  private volatile Consumer<String> printed = line -> { };
  private ServerSocket server;
  private final EpsonFunctions epson;
  private final Set<Socket> connections = new HashSet<>();
  private int discoveryPort = -1;
  private DatagramSocket discovery;

  public PrinterStandIn(String bindAddress, int port, State state) {
    this(bindAddress, port, state, "TM-T20III");
  }

  public PrinterStandIn(String bindAddress, int port, State state, String model) {
    this.bindAddress = bindAddress;
    this.port = port;
    this.state = state;
    this.epson = new EpsonFunctions(this, model);
  }

  /** The Epson printer's answers and settings. */
  public EpsonFunctions epson() {
    return epson;
  }

  /** Before start: also answer the Epson discovery probe on this UDP port. */
  public synchronized void answerDiscovery(int port) {
    discoveryPort = port;
  }

  /** Starts listening; returns the port it listens on (useful when 0 was given). */
  public synchronized int start() throws IOException {
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
    Thread acceptor = new Thread(this::acceptLoop, "printer-stand-in:" + server.getLocalPort());
    acceptor.setDaemon(true);
    acceptor.start();
    if (discoveryPort > 0) discovery = epson.answerDiscovery(bindAddress, discoveryPort);
    return server.getLocalPort();
  }

  public int port() {
    return server.getLocalPort();
  }

  public State state() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  /** Called with each printed line as it is completed. */
  public void onPrinted(Consumer<String> printed) {
    this.printed = printed;
  }

  /** Every byte received so far, over all connections. */
  public synchronized byte[] received() {
    return received.toByteArray();
  }

  /** The text lines printed so far. */
  public synchronized List<String> lines() {
    return new ArrayList<>(lines);
  }

  private void acceptLoop() {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        synchronized (connections) {
          connections.add(socket);
        }
        Thread worker = new Thread(() -> serve(socket), "printer-stand-in-connection");
        worker.setDaemon(true);
        worker.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void serve(Socket socket) {
    try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
      EscPosReader reader = new EscPosReader(this::printLine, request -> reply(out, request),
          command -> {
            try {
              epson.command(command, out);
            } catch (IOException e) {
              throw new UncheckedIOException(e);
            }
          });
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) {
        synchronized (this) {
          received.write(buffer, 0, n);
        }
        for (int i = 0; i < n; i++) {
          reader.accept(buffer[i]);
        }
      }
      reader.flush();
    } catch (IOException | UncheckedIOException e) {
      // The client went away; what arrived is kept.
    } finally {
      synchronized (connections) {
        connections.remove(socket);
      }
    }
  }

  private void printLine(String line) {
    synchronized (this) {
      lines.add(line);
    }
    if (!EscPosReader.CUT.equals(line)) epson.linePrinted();
    printed.accept(line);
  }

  /** Answers a status request (DLE EOT n) with its status byte. */
  private void reply(OutputStream out, int request) {
    try {
      out.write(EscPosReader.statusByte(request, state));
      out.flush();
    } catch (IOException e) {
      // No one listens for the answer any more.
    }
  }

  @Override
  public synchronized void close() throws IOException {
    if (server != null) server.close();
    if (discovery != null) discovery.close();
    synchronized (connections) {
      for (Socket s : connections) s.close();
    }
  }

  /**
   * java standin.printer.PrinterStandIn [--bind ADDRESS] [--port N]
   *     [--state online|offline|cover-open|paper-near-end|paper-empty] [--model NAME]
   *     [--discovery-port N (3289; 0: none)]
   * With --mode star it is the Star printer of StarLanStandIn.
   */
  public static void main(String[] args) throws Exception {
    String bind = "127.0.0.1";
    int port = 9100;
    State state = State.ONLINE;
    String model = "TM-T20III";
    int discoveryPort = 3289;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--bind": bind = args[++i]; break;
        case "--port": port = Integer.parseInt(args[++i]); break;
        case "--state": state = State.valueOf(args[++i].toUpperCase().replace('-', '_')); break;
        case "--model": model = args[++i]; break;
        case "--discovery-port": discoveryPort = Integer.parseInt(args[++i]); break;
        case "--mode": if (args[++i].equals("star")) { StarLanStandIn.main(args); return; } break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    PrinterStandIn printer = new PrinterStandIn(bind, port, state, model);
    if (discoveryPort > 0) printer.answerDiscovery(discoveryPort);
    printer.onPrinted(line -> System.out.println("| " + line));
    printer.start();
    System.out.println("printer stand-in on " + bind + ":" + printer.port() + ", " + state);
    Thread.currentThread().join();
  }
}
