// Part of the Star printer stand-in: what a Star printer does beside printing and status,
// answered to the `ESC GS ) type` commands its LAN port receives: the spooler (' '), the
// StarConfiguration store with its password (set '#', read user '$' and factory '%'), the customer
// display ('D') and input device ('P') on its peripheral ports, and the firmware receiver ('F': a
// firmware image for this stand-in is such a frame, its body the image).
// Every reply has the request's four header bytes, a four-byte little-endian length and the body,
// whose first byte repeats the request's kind (the byte after the request's length). The printer
// information request, ESC GS ) I 1 0 '1' (a two-byte length), is answered with the printer's
// interface addresses (the SDK's auto-switch open stores them): the request's seven bytes, then
// "key=value" pairs (BtAdS, BleAdS, UsSrN, LaNmA, WLanMac) joined by ',', then LF NUL.
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class StarServices {
  private final Consumer<byte[]> print;
  private final List<Job> jobs = new ArrayList<>();
  private final List<byte[]> firmwares = new ArrayList<>();
  private final ByteArrayOutputStream inputData = new ByteArrayOutputStream();
  private volatile boolean spoolerEnabled = true;
  private volatile boolean displayConnected;
  private volatile boolean inputDeviceConnected;
  private final String defaultConfiguration =
      "{\"title\":\"Star stand-in\",\"version\":\"1.0.0\",\"configurations\":[]}";
  private String configuration = defaultConfiguration;
  private String password = "";
  private volatile Map<String, String> addresses = Map.of();

  /** print takes a spooled job's data as the printer's print path does. */
  public StarServices(Consumer<byte[]> print) {
    this.print = print;
  }

  public void setSpoolerEnabled(boolean enabled) {
    spoolerEnabled = enabled;
  }

  public void setDisplayConnected(boolean connected) {
    displayConnected = connected;
  }

  public void setInputDeviceConnected(boolean connected) {
    inputDeviceConnected = connected;
  }

  /** What the input device (a barcode reader, say) sends; the next data request collects it. */
  public synchronized void inputDeviceSends(byte[] data) {
    inputData.write(data, 0, data.length);
  }

  /** The interface addresses that the printer information request reports. */
  public void setAddresses(Map<String, String> addresses) {
    this.addresses = addresses;
  }

  public synchronized void setPassword(String password) {
    this.password = password;
  }

  public synchronized String configuration() {
    return configuration;
  }

  /** The firmware images received, in order. */
  public synchronized List<byte[]> firmwares() {
    return new ArrayList<>(firmwares);
  }

  /**
   * The reply to one command (body is what follows its length field), or null for a type these
   * services do not take or a command that has no reply.
   */
  public synchronized byte[] answer(byte type, byte[] body) {
    if (body.length == 0) return null;
    byte kind = body[0];
    switch (type) {
      case ' ':
        return frame(type, spool(kind, body));
      case '#':
        return frame(type, setConfiguration(body));
      case '$':
      case '%':
        return frame(type, readConfiguration(type == '%', body));
      case 'D':
        return frame(type, new byte[] {kind, (byte) (displayConnected ? 1 : 0)});
      case 'I':
        return information();
      case 'P':
        if (kind == '0') return frame(type, new byte[] {kind, (byte) (inputDeviceConnected ? 1 : 0)});
        byte[] data = inputData.toByteArray();
        inputData.reset();
        return frame(type, concat(new byte[] {kind}, data));
      case 'F':
        firmwares.add(body);
        return null;
      default:
        return null;
    }
  }

  private byte[] information() {
    StringBuilder fields = new StringBuilder();
    addresses.forEach((key, value) -> fields.append(fields.length() > 0 ? "," : "").append(key).append('=').append(value));
    byte[] request = {0x1B, 0x1D, ')', 'I', 1, 0, '1'};
    return concat(concat(request, fields.toString().getBytes(StandardCharsets.US_ASCII)), new byte[] {'\n', 0});
  }

  /** '0' spools a job, '1' reports one job, '2' the most recent ones. */
  private byte[] spool(byte kind, byte[] body) {
    if (kind == '0') {
      if (!spoolerEnabled) return new byte[] {kind, 3, 0, 0};
      if (body.length < 6 || body.length < 6 + u16(body, 4)) return new byte[] {kind, 1, 0, 0};
      int infoLength = u16(body, 4);
      Job job = new Job(jobs.size() + 1, body[1] == 1, u16(body, 2),
          Arrays.copyOfRange(body, 6, 6 + infoLength));
      jobs.add(job);
      print.accept(Arrays.copyOfRange(body, 6 + infoLength, body.length));
      job.state = 3;
      return new byte[] {kind, 0, (byte) job.id, (byte) (job.id >> 8)};
    }
    List<Job> listed = new ArrayList<>();
    if (body.length >= 3 && spoolerEnabled) {
      int value = u16(body, 1);
      if (kind == '1') {
        for (Job job : jobs) if (job.id == value) listed.add(job);
      } else {
        listed.addAll(jobs.subList(Math.max(0, jobs.size() - value), jobs.size()));
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(kind);
    out.write(listed.size());
    out.write(listed.size() >> 8);
    out.write(spoolerEnabled ? 0 : 1);
    for (Job job : listed) job.record(out);
    return out.toByteArray();
  }

  /** A configuration that carries firmwares is accepted (status 1), to be applied later. */
  private byte[] setConfiguration(byte[] body) {
    configuration = new String(body, 1, body.length - 1, StandardCharsets.UTF_8);
    return new byte[] {'0', 0, (byte) (configuration.contains("\"firmwares\"") ? 1 : 0)};
  }

  /** The user area needs the password (status 10 if wrong); the factory area is the default. */
  private byte[] readConfiguration(boolean factory, byte[] body) {
    String given = new String(body, 1, body.length - 1, StandardCharsets.UTF_8);
    if (!factory && !password.isEmpty() && !password.equals(given)) return new byte[] {'1', 1, 10};
    byte[] text = (factory ? defaultConfiguration : configuration).getBytes(StandardCharsets.UTF_8);
    return concat(new byte[] {'1', 0, 0}, text);
  }

  /**
   * One connection's stream: takes the `ESC GS ) type` commands of these services out of it,
   * answers them to replies and hands every other byte on to rest, in order.
   */
  public final class Frames {
    private final Consumer<byte[]> replies;
    private final Consumer<Byte> rest;
    private final ByteArrayOutputStream held = new ByteArrayOutputStream();
    private byte type;
    private int lengthBytes;
    private long length;

    Frames(Consumer<byte[]> replies, Consumer<Byte> rest) {
      this.replies = replies;
      this.rest = rest;
    }

    /** Takes one byte in constant time: the type and the length are kept as they arrive. */
    public void accept(byte b) {
      held.write(b);
      int n = held.size();
      if (n <= 4) {
        if (n < 4 ? b != HEADER[n - 1] : TYPES.indexOf(b) < 0) {
          byte[] h = held.toByteArray();
          held.reset();
          for (byte x : h) rest.accept(x);
        } else if (n == 4) {
          type = b;
          // The information request ('I') has a two-byte length, the others a four-byte one.
          lengthBytes = b == 'I' ? 2 : 4;
          length = 0;
        }
        return;
      }
      if (n <= 4 + lengthBytes) length |= (b & 0xFFL) << 8 * (n - 5);
      if (n >= 4 + lengthBytes && n == 4 + lengthBytes + length) {
        byte[] h = held.toByteArray();
        held.reset();
        byte[] reply = answer(type, Arrays.copyOfRange(h, 4 + lengthBytes, n));
        if (reply != null) replies.accept(reply);
      }
    }
  }

  public Frames frames(Consumer<byte[]> replies, Consumer<Byte> rest) {
    return new Frames(replies, rest);
  }

  private static final byte[] HEADER = {0x1B, 0x1D, ')'};
  private static final String TYPES = " #$%DIPF";

  static byte[] frame(byte type, byte[] body) {
    int n = body.length;
    byte[] header = {0x1B, 0x1D, ')', type, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    return concat(header, body);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  private static int u16(byte[] data, int at) {
    return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
  }

  /** One spooled job: the record that SpoolJobStatusParser reads. */
  private static final class Job {
    final int id;
    final boolean retry;
    final int timeout;
    final byte[] info;
    final long received = System.currentTimeMillis();
    int state = 1;

    Job(int id, boolean retry, int timeout, byte[] info) {
      this.id = id;
      this.retry = retry;
      this.timeout = timeout;
      this.info = info;
    }

    void record(ByteArrayOutputStream out) {
      int elapsed = (int) ((System.currentTimeMillis() - received) / 1000);
      byte[] fixed = {(byte) id, (byte) (id >> 8), (byte) state, (byte) elapsed, (byte) (elapsed >> 8),
          (byte) (elapsed >> 16), (byte) (elapsed >> 24), 1, (byte) (retry ? 1 : 0), (byte) timeout,
          (byte) (timeout >> 8), (byte) info.length, (byte) (info.length >> 8)};
      out.write(fixed, 0, fixed.length);
      out.write(info, 0, info.length);
    }
  }
}
