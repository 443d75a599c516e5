// Stand-in for a Star printer, whatever carries its bytes. It keeps what it is sent and
// prints its text as lines (StarReader), keeps the ASB ETB counter (ETB raises it; ESC RS E n and
// CAN clear it), and answers the status requests of the published Star Line mode / StarPRNT
// specifications with its ASB status, built from its state (PrinterStandIn.State) and its drawer
// signal. StarLanStandIn serves it on TCP 9100 and 9101 (and its LAN search answer, nicFields, on
// UDP 22222); another transport opens a Connection. On LAN every reply other than the plain status
// goes out inside an ASB status as its status data (Connection.reply).
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class StarPrinterDevice {
  private final String model;
  private volatile PrinterStandIn.State state;
  private volatile boolean drawerOpen;
  private int etbCounter;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final List<String> lines = new ArrayList<>();
  private volatile Consumer<String> printed = line -> { };
  private final StarServices services = new StarServices(this::printSpooled);

  /** model: the model the printer gives in its device ID (e.g. "TSP143IV (STR-001)"). */
  public StarPrinterDevice(String model, PrinterStandIn.State state) {
    this.model = model;
    this.state = state;
  }

  public String model() {
    return model;
  }

  public PrinterStandIn.State state() {
    return state;
  }

  public void setState(PrinterStandIn.State state) {
    this.state = state;
  }

  public boolean drawerOpen() {
    return drawerOpen;
  }

  /** The drawer's open/close signal (the compulsion switch), as status 1 bit 2 reports it. */
  public void setDrawerOpen(boolean open) {
    drawerOpen = open;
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

  /**
   * A connection to the printer; its replies go to replies. On a LAN connection (Ethernet or
   * wireless LAN) the ASB status has bit 7 of header 2 set and a two-byte length (0) after it.
   */
  public Connection connect(Consumer<byte[]> replies, boolean lan) {
    return new Connection(replies, lan);
  }

  /**
   * The ASB status: header 1 (nine status bytes: 23h), header 2 (version 3), then printer status 1
   * (drawer bit 2, offline bit 3, cover open bit 5), 2 and 3 (errors: none), 4 (paper near end bit
   * 2, paper end bit 3), 5, 6 (the ETB counter: its bits 0-2 in bits 1-3, bits 3-4 in bits 5-6) and
   * 7 (presenter: none).
   */
  public synchronized byte[] asb(boolean lan) {
    PrinterStandIn.State s = state;
    boolean coverOpen = s == PrinterStandIn.State.COVER_OPEN;
    boolean paperEmpty = s == PrinterStandIn.State.PAPER_EMPTY;
    boolean offline = coverOpen || paperEmpty || s == PrinterStandIn.State.OFFLINE;
    int status1 = (drawerOpen ? 0x04 : 0) | (offline ? 0x08 : 0) | (coverOpen ? 0x20 : 0);
    int status4 = (s == PrinterStandIn.State.PAPER_NEAR_END ? 0x04 : 0) | (paperEmpty ? 0x08 : 0);
    int status6 = ((etbCounter & 0x07) << 1) | ((etbCounter & 0x18) << 2);
    byte[] asb = {0x23, (byte) (lan ? 0x86 : 0x06), (byte) status1, 0, 0, (byte) status4, 0, (byte) status6, 0};
    if (!lan) return asb;
    byte[] framed = new byte[asb.length + 2];
    System.arraycopy(asb, 0, framed, 0, asb.length);
    return framed;
  }

  /**
   * The Ethernet form of a reply other than the status: the ASB status whose length block counts
   * the status data, which is the status type ("10"), ':', 'B', the data's two-byte length, the data
   * and ';'.
   */
  public byte[] asbWith(byte[] data) {
    byte[] asb = asb(true);
    int n = data.length + 7;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(asb, 0, asb.length - 2);
    out.write(new byte[] {(byte) (n >> 8), (byte) n, '1', '0', ':', 'B', (byte) (data.length >> 8), (byte) data.length}, 0, 8);
    out.write(data, 0, data.length);
    out.write(';');
    return out.toByteArray();
  }

  /** What the printer tells of itself in its answer to the LAN search (StarDiscoveryAnswerer). */
  public Map<String, String> nicFields() {
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("name", "Star " + model);
    fields.put("macAddress", String.format("001162%06X", model.hashCode() & 0xFFFFFF));
    fields.put("deviceManufacture", "STAR");
    fields.put("deviceCommandSet", "STAR");
    fields.put("deviceModel", model);
    fields.put("nameDetail", model.replaceFirst(" \\(.*", ""));
    return fields;
  }

  /** The answer of the TCP 9101 status link to its request ('2' and 50 bytes), or null. */
  public byte[] statusLinkAnswer(byte[] request) {
    return request.length == 51 && request[0] == '2' ? asb(true) : null;
  }

  /** The spooler, configuration store, peripherals and firmware receiver (StarServices). */
  public StarServices services() {
    return services;
  }

  /** A spooled job's data, printed as if it had come on a connection. */
  private synchronized void printSpooled(byte[] data) {
    StarReader reader = new StarReader(this::print, code -> { });
    for (byte b : data) reader.accept(b);
    reader.flush();
  }

  private synchronized void print(String line) {
    lines.add(line);
    printed.accept(line);
  }

  /** One connection's reading of the print stream. */
  public final class Connection {
    private final Consumer<byte[]> replies;
    private final boolean lan;
    private final StarReader reader = new StarReader(StarPrinterDevice.this::print, this::request);
    private final StarServices.Frames frames = services.frames(this::reply, reader::accept);

    private Connection(Consumer<byte[]> replies, boolean lan) {
      this.replies = replies;
      this.lan = lan;
    }

    public void accept(byte[] data, int offset, int length) {
      synchronized (StarPrinterDevice.this) {
        received.write(data, offset, length);
        for (int i = offset; i < offset + length; i++) {
          frames.accept(data[i]);
        }
      }
    }

    /** Sends a reply other than the status, in the transport's form. */
    public void reply(byte[] data) {
      replies.accept(lan ? asbWith(data) : data);
    }

    /** The connection has ended: a last line without LF is printed. */
    public void end() {
      synchronized (StarPrinterDevice.this) {
        reader.flush();
      }
    }

    /** ESC ACK SOH is answered with the ASB status; ETB, CAN and ESC RS E n move the counter. */
    private void request(int code) {
      switch (code) {
        case 0x06: replies.accept(asb(lan)); break;
        case 0x17: etbCounter = (etbCounter + 1) % 32; break;
        case 0x18: case 0x1E: etbCounter = 0; break;
        default: break;
      }
    }
  }
}
