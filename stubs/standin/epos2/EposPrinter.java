// Part of the libepos2 stand-in: one printer handle and the driver's work behind its
// natives. The add* calls build ESC/POS in the handle's buffer (text in code page WPC1252).
// connect opens TCP to "TCP:<IPv4 address>" on port 9100 (or the system property epos2.port) and
// counts as connected only when the printer answers a real-time status request. sendData sends
// ESC @, ESC t 16, the buffer and a process ID request (GS ( H); the job is done when the printer
// answers that ID, and onPtrReceive reports it from another thread, as the real library does. A
// job sent without an ID is named by its process ID. Paper width, print density and speed go
// through the user setting commands (GS ( E), the maintenance counters through GS g. What ESC/POS
// has no command for (the printer's JSON document: information, settings, admin, location,
// passwords, network, firmware) goes through the printer stand-in's JSON exchange, GS ( j.
// Status: DLE EOT 1-4; an open cover or a paper end is reported by coverOpen and paper, with
// online left TRUE, so that online FALSE names an offline printer of no other known cause.
package standin.epos2;

import static com.epson.epos2.Epos2CallbackCode.*;
import static com.epson.epos2.Epos2Exception.ERR_CONNECT;
import static com.epson.epos2.Epos2Exception.ERR_DISCONNECT;
import static com.epson.epos2.Epos2Exception.ERR_ILLEGAL;
import static com.epson.epos2.Epos2Exception.ERR_PARAM;
import static com.epson.epos2.Epos2Exception.ERR_PROCESSING;
import static com.epson.epos2.Epos2Exception.ERR_TIMEOUT;

import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterNetworkStatusInfo;
import com.epson.epos2.printer.PrinterStatusInfo;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one link: connect installs it only after the printer answers a status request, and
 * a dropped link clears it and raises EVENT_DISCONNECT unless disconnect has already closed it,
 * since a closed link does not report a drop. Commands go to the buffer while buffering is on or
 * no link exists, and otherwise straight to the socket. Each job is tracked in jobs under its name
 * and in waiting under its process ID until its sender thread records the final code. A second
 * sendData is refused while any job is still printing. Results and events reach Printer through
 * reflective calls queued on one daemon thread, so they arrive in the order they were queued.
 */
final class EposPrinter {
  private static final int DEFAULT = Printer.PARAM_DEFAULT, UNSPECIFIED = Printer.PARAM_UNSPECIFIED;
  private static final Charset TEXT = Charset.forName("windows-1252");
  private static final int STATUS_WAIT = 3000, LINE_DOTS = 30;
  private static final String[] STATUS_FIELDS = {"online", "coverOpen", "paper", "paperFeed",
      "panelSwitch", "waitOnline", "drawer", "errorStatus", "autoRecoverError", "buzzer", "adapter",
      "batteryLevel", "removalWaiting", "paperTakenSensor", "unrecoverError"};

  private final Printer printer;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "epos2-events");
    t.setDaemon(true);
    return t;
  });
  private final Map<String, Integer> jobs = new ConcurrentHashMap<>();
  private final Map<String, CountDownLatch> waiting = new ConcurrentHashMap<>();
  private final List<long[]> vlines = new ArrayList<>();
  private volatile EposLink link;
  private boolean buffering = true, transaction;
  private int interval = 3000, lines, nextProcess, nextLine;
  private Thread monitor;

  EposPrinter(Printer printer, int lang) {
    // The real Printer also accepts the other language models, such as MODEL_JAPANESE or
    // MODEL_CHINESE. This stub throws for every language but MODEL_ANK.
    if (lang != Printer.MODEL_ANK) {
      throw new UnsupportedOperationException("the libepos2 stand-in prints MODEL_ANK only");
    }
    this.printer = printer;
  }

  // ── Connection ──────────────────────────────────────────────────────────────

  synchronized int connect(String target, long timeout) {
    if (link != null) return ERR_ILLEGAL;
    String ip = target.startsWith("TCP:") ? target.substring(4) : "";
    // The real library also connects to BT: and USB: targets. This stub throws
    // UnsupportedOperationException for any target that is not TCP with an IPv4 address, instead
    // of returning an error code.
    if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
      throw new UnsupportedOperationException("the libepos2 stand-in connects to TCP:<IPv4 address>"
          + " only, not " + target);
    }
    int wait = timeout == DEFAULT ? 15000 : (int) timeout;
    if (wait < 1000 || wait > 300000) return ERR_PARAM;
    EposLink opened;
    try {
      opened = new EposLink(ip, Integer.getInteger("epos2.port", 9100), wait, this::processed,
          this::dropped);
    } catch (SocketTimeoutException e) {
      return ERR_TIMEOUT;
    } catch (IOException e) {
      return ERR_CONNECT;
    }
    if (opened.status(wait, 1) == null) {
      int code = opened.isOpen() ? ERR_TIMEOUT : ERR_CONNECT;
      opened.close();
      return code;
    }
    link = opened;
    return 0;
  }

  synchronized int disconnect() {
    if (link == null) return ERR_ILLEGAL;
    stopMonitor();
    link.close();
    link = null;
    transaction = false;
    return 0;
  }

  private void dropped(EposLink gone) {
    synchronized (this) {
      if (link != gone) return;
      link = null;
    }
    callback("onConnection", Printer.EVENT_DISCONNECT);
  }

  synchronized void destroy() {
    if (link != null) disconnect();
    events.shutdown();
  }

  // ── Command buffer ──────────────────────────────────────────────────────────

  synchronized int add(byte... command) {
    EposLink l = link;
    if (buffering || l == null) {
      buffer.write(command, 0, command.length);
      return 0;
    }
    try {
      l.write(command);
      return 0;
    } catch (IOException e) {
      return ERR_DISCONNECT;
    }
  }

  synchronized int clear() {
    buffer.reset();
    lines = 0;
    vlines.clear();
    return 0;
  }

  synchronized int beginTransaction() {
    if (link == null || transaction) return ERR_ILLEGAL;
    transaction = true;
    return 0;
  }

  synchronized int endTransaction() {
    if (!transaction) return ERR_ILLEGAL;
    transaction = false;
    return 0;
  }

  int addText(String text) {
    if (text == null) return ERR_PARAM;
    synchronized (this) {
      lines += text.chars().filter(c -> c == '\n').count();
    }
    return add(text.getBytes(TEXT));
  }

  int addTextAlign(int align) {
    if (align == DEFAULT) align = Printer.ALIGN_LEFT;
    return align < 0 || align > 2 ? ERR_PARAM : add((byte) 0x1B, (byte) 'a', (byte) align);
  }

  int addTextSize(long width, long height) {
    if (width == DEFAULT) width = 1;
    if (height == DEFAULT) height = 1;
    if (width < 1 || width > 8 || height < 1 || height > 8) return ERR_PARAM;
    return add((byte) 0x1D, (byte) '!', (byte) ((width - 1) << 4 | (height - 1)));
  }

  /** Reverse (GS B), underline (ESC -), emphasis (ESC E), color (ESC r); UNSPECIFIED keeps one. */
  int addTextStyle(int reverse, int underline, int emphasis, int color) {
    int[] values = {reverse, underline, emphasis, color};
    byte[][] commands = {{0x1D, 'B'}, {0x1B, '-'}, {0x1B, 'E'}, {0x1B, 'r'}};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < 4; i++) {
      int v = values[i] == DEFAULT ? (i == 3 ? Printer.COLOR_1 : Printer.FALSE) : values[i];
      if (v == UNSPECIFIED) continue;
      if (v < 0 || v > (i == 3 ? Printer.COLOR_4 : 1)) return ERR_PARAM;
      out.write(commands[i], 0, 2);
      out.write(i == 3 ? Math.max(v - 1, 0) : v);
    }
    return add(out.toByteArray());
  }

  int addFeedLine(long count) {
    if (count < 0 || count > 255) return ERR_PARAM;
    synchronized (this) {
      lines += count;
    }
    return add((byte) 0x1B, (byte) 'd', (byte) count);
  }

  int addCut(int type) {
    if (type == DEFAULT) type = Printer.CUT_FEED;
    byte[][] cuts = {{1}, {66, 0}, {104, 0}, {65, 0}, {0}, {103, 0}};
    if (type < 0 || type >= cuts.length) return ERR_PARAM;
    byte[] command = new byte[2 + cuts[type].length];
    command[0] = 0x1D;
    command[1] = 'V';
    System.arraycopy(cuts[type], 0, command, 2, cuts[type].length);
    return add(command);
  }

  /** Horizontal line: GS ( Q fn 48 from (x1, y) to (x2, y) at the buffer's current line. */
  synchronized int addHLine(long x1, long x2, int style) {
    if (x1 < 0 || x2 <= x1 || x2 > 65535 || style < 0 || style > Printer.LINE_THICK_DOUBLE) {
      return ERR_PARAM;
    }
    return add(line(x1, lines * LINE_DOTS, x2, lines * LINE_DOTS, style));
  }

  synchronized int addVLineBegin(long x, int style, int[] lineId) {
    if (x < 0 || x > 65535 || style < 0 || style > Printer.LINE_THICK_DOUBLE || lineId == null) {
      return ERR_PARAM;
    }
    lineId[0] = ++nextLine;
    vlines.add(new long[] {nextLine, x, style, lines});
    return 0;
  }

  /** Ends a vertical line: GS ( Q fn 48 from where it began down to the buffer's current line. */
  synchronized int addVLineEnd(int id) {
    for (long[] v : vlines) {
      if (v[0] == id) {
        vlines.remove(v);
        return add(line(v[1], v[3] * LINE_DOTS, v[1], lines * LINE_DOTS, (int) v[2]));
      }
    }
    return ERR_PARAM;
  }

  private static byte[] line(long x1, long y1, long x2, long y2, int style) {
    return new byte[] {0x1D, '(', 'Q', 12, 0, 48, (byte) x1, (byte) (x1 >> 8), (byte) y1,
        (byte) (y1 >> 8), (byte) x2, (byte) (x2 >> 8), (byte) y2, (byte) (y2 >> 8), 1,
        (byte) (style + 1), 0};
  }

  /**
   * Paper layout: FS ( L fn 33 with the layout reference (the type) and, in 0.1 mm, the paper
   * length, top and bottom margin, cut and label offset and the width ("" for PARAM_DEFAULT).
   */
  int addLayout(int type, long... values) {
    if (type < Printer.LAYOUT_RECEIPT || type > Printer.LAYOUT_RECEIPT_BM) return ERR_PARAM;
    StringBuilder s = new StringBuilder().append((char) ('0' + type));
    long[] order = {values[1], values[2], values[3], values[4], values[5], values[0]};
    for (long v : order) {
      if (v != DEFAULT && (v < -9999 || v > 99999)) return ERR_PARAM;
      s.append(v == DEFAULT ? "" : String.valueOf(v)).append(';');
    }
    byte[] body = s.toString().getBytes(StandardCharsets.US_ASCII);
    byte[] command = new byte[6 + body.length];
    System.arraycopy(new byte[] {0x1C, '(', 'L', (byte) (body.length + 1), 0, 33}, 0, command, 0, 6);
    System.arraycopy(body, 0, command, 6, body.length);
    return add(command);
  }

  synchronized int setBufferingEnabled(int method) {
    if (method == DEFAULT) method = Printer.TRUE;
    if (method != Printer.TRUE && method != Printer.FALSE) return ERR_PARAM;
    buffering = method == Printer.TRUE;
    return 0;
  }

  // ── Printing and status ─────────────────────────────────────────────────────

  int sendData(long timeout, String jobId) {
    EposLink l = link;
    if (l == null) return ERR_ILLEGAL;
    int wait = timeout == DEFAULT ? 10000 : (int) timeout;
    if (wait < 5000 || wait > 600000) return ERR_PARAM;
    if (jobs.containsValue(CODE_PRINTING)) return ERR_PROCESSING;
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    String processId;
    synchronized (this) {
      processId = String.format("%04d", nextProcess = nextProcess % 9999 + 1);
      data.write(new byte[] {0x1B, '@', 0x1B, 't', 16}, 0, 5);
      data.write(buffer.toByteArray(), 0, buffer.size());
    }
    data.write(new byte[] {0x1D, '(', 'H', 6, 0, 48, 48}, 0, 7);
    data.write(processId.getBytes(StandardCharsets.US_ASCII), 0, 4);
    String job = jobId == null || jobId.isEmpty() ? processId : jobId;
    CountDownLatch printed = new CountDownLatch(1);
    waiting.put(processId, printed);
    jobs.put(job, CODE_PRINTING);
    Thread sender = new Thread(() -> {
      int[] before = l.status(STATUS_WAIT, 1, 2, 3, 4);
      int code = before == null ? CODE_ERR_DISCONNECT : errorCode(before);
      int[] after = before;
      if (code == CODE_SUCCESS) {
        try {
          l.write(data.toByteArray());
          boolean done = printed.await(wait, TimeUnit.MILLISECONDS);
          after = l.status(STATUS_WAIT, 1, 2, 3, 4);
          code = after == null ? CODE_ERR_DISCONNECT : done ? CODE_SUCCESS : errorCode(after);
          if (code == CODE_SUCCESS && !done) code = CODE_ERR_TIMEOUT;
        } catch (IOException | InterruptedException e) {
          code = CODE_ERR_DISCONNECT;
        }
      }
      waiting.remove(processId);
      jobs.put(job, code);
      callback("onPtrReceive", code, statusInfo(after), job);
    }, "epos2-send");
    sender.setDaemon(true);
    sender.start();
    return 0;
  }

  private void processed(String processId) {
    CountDownLatch printed = waiting.get(processId);
    if (printed != null) printed.countDown();
  }

  int requestPrintJobStatus(String jobId) {
    EposLink l = link;
    if (l == null) return ERR_ILLEGAL;
    events.execute(() -> callback("onPtrReceive", jobs.getOrDefault(jobId, CODE_ERR_JOB_NOT_FOUND),
        statusInfo(l.status(STATUS_WAIT, 1, 2, 3, 4)), jobId));
    return 0;
  }

  PrinterStatusInfo getStatus() {
    EposLink l = link;
    return statusInfo(l == null ? null : l.status(STATUS_WAIT, 1, 2, 3, 4));
  }

  /** The callback code for a printer that cannot print now, from DLE EOT 1-4, else 0. */
  private static int errorCode(int[] s) {
    if ((s[1] & 0x04) != 0) return CODE_ERR_COVER_OPEN;
    if ((s[1] & 0x20) != 0 || (s[3] & 0x60) != 0) return CODE_ERR_EMPTY;
    if ((s[2] & 0x08) != 0) return CODE_ERR_CUTTER;
    if ((s[2] & 0x20) != 0) return CODE_ERR_UNRECOVERABLE;
    if ((s[2] & 0x40) != 0) return CODE_ERR_AUTORECOVER;
    if ((s[2] & 0x04) != 0) return CODE_ERR_MECHANICAL;
    return (s[0] & 0x08) != 0 ? CODE_ERR_FAILURE : CODE_SUCCESS;
  }

  static PrinterStatusInfo statusInfo(int[] s) {
    PrinterStatusInfo info = new PrinterStatusInfo();
    set(info, "connection", s == null ? Printer.FALSE : Printer.TRUE);
    for (String field : STATUS_FIELDS) set(info, field, Printer.UNKNOWN);
    if (s == null) return info;
    boolean offline = (s[0] & 0x08) != 0, cover = (s[1] & 0x04) != 0;
    boolean paperEnd = (s[1] & 0x20) != 0 || (s[3] & 0x60) != 0;
    set(info, "online", offline && !cover && !paperEnd ? Printer.FALSE : Printer.TRUE);
    set(info, "coverOpen", cover ? Printer.TRUE : Printer.FALSE);
    set(info, "paper", paperEnd ? Printer.PAPER_EMPTY
        : (s[3] & 0x0C) != 0 ? Printer.PAPER_NEAR_END : Printer.PAPER_OK);
    set(info, "paperFeed", (s[1] & 0x08) != 0 ? Printer.TRUE : Printer.FALSE);
    set(info, "waitOnline", (s[0] & 0x20) != 0 ? Printer.TRUE : Printer.FALSE);
    set(info, "drawer", (s[0] & 0x04) != 0 ? Printer.DRAWER_HIGH : Printer.DRAWER_LOW);
    set(info, "errorStatus", (s[2] & 0x20) != 0 ? Printer.UNRECOVER_ERR
        : (s[2] & 0x08) != 0 ? Printer.AUTOCUTTER_ERR : (s[2] & 0x40) != 0 ? Printer.AUTORECOVER_ERR
        : (s[2] & 0x04) != 0 ? Printer.MECHANICAL_ERR : Printer.NO_ERR);
    return info;
  }

  private static void set(Object target, String field, Object value) {
    try {
      Field f = target.getClass().getDeclaredField(field);
      f.setAccessible(true);
      f.set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  // ── Status monitor ──────────────────────────────────────────────────────────

  synchronized int setInterval(long value) {
    if (value == DEFAULT) value = 3000;
    if (value < 1000 || value > 60000) return ERR_PARAM;
    interval = (int) value;
    return 0;
  }

  /** Polls the status at the interval and reports each change through onPtrStatusChange. */
  synchronized int startMonitor() {
    EposLink l = link;
    if (l == null || monitor != null) return ERR_ILLEGAL;
    int[] first = l.status(STATUS_WAIT, 1, 2, 4);
    if (first == null) return ERR_DISCONNECT;
    monitor = new Thread(() -> {
      int[] last = first;
      try {
        while (last != null) {
          Thread.sleep(interval);
          int[] now = l.status(STATUS_WAIT, 1, 2, 4);
          if (now == null) return;
          for (int event : changes(last, now)) callback("onPtrStatusChange", event);
          last = now;
        }
      } catch (InterruptedException e) {
        // Stopped.
      }
    }, "epos2-monitor");
    monitor.setDaemon(true);
    monitor.start();
    return 0;
  }

  synchronized int stopMonitor() {
    if (monitor == null) return ERR_ILLEGAL;
    monitor.interrupt();
    monitor = null;
    return 0;
  }

  private static List<Integer> changes(int[] was, int[] now) {
    List<Integer> events = new ArrayList<>();
    if (((was[0] ^ now[0]) & 0x08) != 0) {
      events.add((now[0] & 0x08) != 0 ? Printer.EVENT_OFFLINE : Printer.EVENT_ONLINE);
    }
    if (((was[1] ^ now[1]) & 0x04) != 0) {
      events.add((now[1] & 0x04) != 0 ? Printer.EVENT_COVER_OPEN : Printer.EVENT_COVER_CLOSE);
    }
    int paperWas = paper(was), paperNow = paper(now);
    if (paperWas != paperNow) {
      events.add(paperNow == Printer.PAPER_EMPTY ? Printer.EVENT_PAPER_EMPTY
          : paperNow == Printer.PAPER_NEAR_END ? Printer.EVENT_PAPER_NEAR_END : Printer.EVENT_PAPER_OK);
    }
    if (((was[0] ^ now[0]) & 0x04) != 0) {
      events.add((now[0] & 0x04) != 0 ? Printer.EVENT_DRAWER_HIGH : Printer.EVENT_DRAWER_LOW);
    }
    return events;
  }

  private static int paper(int[] s) {
    return (s[1] & 0x20) != 0 || (s[2] & 0x60) != 0 ? Printer.PAPER_EMPTY
        : (s[2] & 0x0C) != 0 ? Printer.PAPER_NEAR_END : Printer.PAPER_OK;
  }

  // ── Real-time commands ──────────────────────────────────────────────────────

  int forceCommand(byte[] command) {
    EposLink l = link;
    if (l == null) return ERR_ILLEGAL;
    if (command == null || command.length == 0) return ERR_PARAM;
    try {
      l.write(command);
      return 0;
    } catch (IOException e) {
      return ERR_DISCONNECT;
    }
  }

  /** DLE DC4 fn 3 with pattern 0: stops the buzzer. */
  int forceStopSound() {
    return link == null ? ERR_ILLEGAL : forceCommand(new byte[] {0x10, 0x14, 3, 0, 0, 0, 0, 0});
  }

  // ── Maintenance counters and user settings (ESC/POS) ────────────────────────

  /** GS g 2: counter 20 (lines fed) for type 0, 50 (autocutter) for type 1. */
  int maintenanceCounter(int timeout, int type, int[] value) {
    EposLink l = link;
    if (l == null) return CODE_ERR_ILLEGAL;
    try {
      byte[] answer = l.ask(new byte[] {0x1D, 'g', '2', 0, (byte) (type == 0 ? 20 : 50), 0}, timeout);
      if (answer == null) return l.isOpen() ? CODE_ERR_TIMEOUT : CODE_ERR_DISCONNECT;
      value[0] = Integer.parseInt(new String(answer, 1, answer.length - 1, StandardCharsets.US_ASCII));
      return CODE_SUCCESS;
    } catch (IOException | InterruptedException e) {
      return CODE_ERR_DISCONNECT;
    }
  }

  /** GS g 0, then reads the counter back: reset only when it reads 0. */
  int resetMaintenanceCounter(int timeout, int type) {
    EposLink l = link;
    if (l == null) return CODE_ERR_ILLEGAL;
    try {
      l.write(new byte[] {0x1D, 'g', '0', 0, (byte) (type == 0 ? 20 : 50), 0});
    } catch (IOException e) {
      return CODE_ERR_DISCONNECT;
    }
    int[] value = {-1};
    int code = maintenanceCounter(timeout, type, value);
    return code != CODE_SUCCESS ? code : value[0] == 0 ? CODE_SUCCESS : CODE_ERR_FAILURE;
  }

  /** Customized value a of GS ( E for SETTING_PAPERWIDTH, _PRINTDENSITY and _PRINTSPEED. */
  private static final int[] SETTING_CODES = {3, 5, 6};

  int printerSetting(int timeout, int type, int[] value) {
    EposLink l = link;
    if (l == null) return CODE_ERR_ILLEGAL;
    try {
      Integer v = readSetting(l, timeout, SETTING_CODES[type]);
      if (v == null) return l.isOpen() ? CODE_ERR_TIMEOUT : CODE_ERR_DISCONNECT;
      value[0] = v;
      return CODE_SUCCESS;
    } catch (IOException | InterruptedException e) {
      return CODE_ERR_DISCONNECT;
    }
  }

  /** GS ( E fn 5 in user setting mode, then reads each value back. */
  int setPrinterSetting(int timeout, int[] types, int[] values) {
    EposLink l = link;
    if (l == null) return CODE_ERR_ILLEGAL;
    byte[] command = new byte[6 + types.length * 3];
    System.arraycopy(new byte[] {0x1D, '(', 'E', (byte) (1 + types.length * 3), 0, 5}, 0, command, 0, 6);
    for (int i = 0; i < types.length; i++) {
      if (types[i] < 0 || types[i] > 2) return CODE_ERR_PARAM;
      command[6 + i * 3] = (byte) SETTING_CODES[types[i]];
      command[7 + i * 3] = (byte) values[i];
      command[8 + i * 3] = (byte) (values[i] >> 8);
    }
    try {
      if (userSetting(l, timeout, command) == null) return CODE_ERR_TIMEOUT;
      for (int i = 0; i < types.length; i++) {
        Integer v = readSetting(l, timeout, SETTING_CODES[types[i]]);
        if (v == null) return CODE_ERR_TIMEOUT;
        if (v != values[i]) return CODE_ERR_FAILURE;
      }
      return CODE_SUCCESS;
    } catch (IOException | InterruptedException e) {
      return CODE_ERR_DISCONNECT;
    }
  }

  /** GS ( E fn 6: the answer is 37h 27h, a in decimal, 1Fh, the value in decimal. */
  private static Integer readSetting(EposLink l, int timeout, int a)
      throws IOException, InterruptedException {
    byte[] answer = userSetting(l, timeout, new byte[] {0x1D, '(', 'E', 2, 0, 6, (byte) a});
    if (answer == null || answer.length < 4 || answer[1] != 0x27) return null;
    String[] parts = new String(answer, 2, answer.length - 2, StandardCharsets.US_ASCII).split("\u001f");
    return parts.length == 2 && parts[0].equals(String.valueOf(a)) ? Integer.valueOf(parts[1]) : null;
  }

  /**
   * Enters user setting mode (GS ( E fn 1, answered by 37h 20h), sends the command and leaves the
   * mode (fn 2). Returns the command's answer, an empty array for a command without one, or null.
   */
  private static byte[] userSetting(EposLink l, int timeout, byte[] command)
      throws IOException, InterruptedException {
    byte[] in = l.ask(new byte[] {0x1D, '(', 'E', 3, 0, 1, 'I', 'N'}, timeout);
    if (in == null || in.length != 2 || in[1] != 0x20) return null;
    byte[] answer = command[5] == 6 ? l.ask(command, timeout) : new byte[0];
    if (command[5] != 6) l.write(command);
    l.write(new byte[] {0x1D, '(', 'E', 4, 0, 2, 'O', 'U', 'T'});
    return answer;
  }

  // ── The printer's JSON document (GS ( j) ────────────────────────────────────

  /** Sends a JSON request; the printer answers 37h 6Ah and a JSON object. Null when it does not. */
  private JSONObject exchange(JSONObject request, int timeout) {
    EposLink l = link;
    if (l == null) return null;
    byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
    byte[] command = new byte[5 + body.length];
    System.arraycopy(new byte[] {0x1D, '(', 'j', (byte) body.length, (byte) (body.length >> 8)}, 0,
        command, 0, 5);
    System.arraycopy(body, 0, command, 5, body.length);
    try {
      byte[] answer = l.ask(command, timeout);
      if (answer == null || answer.length < 2 || answer[1] != 'j') return null;
      return new JSONObject(new String(answer, 2, answer.length - 2, StandardCharsets.UTF_8));
    } catch (IOException | InterruptedException | JSONException e) {
      return null;
    }
  }

  private JSONObject document(int timeout) {
    return exchange(command("GetSettings"), timeout);
  }

  private static JSONObject command(String name) {
    try {
      return new JSONObject().put("Command", name);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The value at a path such as "Setting/NwDevInfo/Location", or null. */
  static String value(JSONObject document, String path) {
    String[] keys = path.split("/");
    JSONObject node = document;
    for (int i = 0; node != null && i < keys.length - 1; i++) node = node.optJSONObject(keys[i]);
    return node == null || !node.has(keys[keys.length - 1]) ? null : node.optString(keys[keys.length - 1]);
  }

  String documentValue(String path) {
    JSONObject document = document(10000);
    return document == null ? null : value(document, path);
  }

  int getPrinterInformation(int timeout) {
    if (link == null) return ERR_ILLEGAL;
    int wait = timeout == DEFAULT ? 10000 : timeout;
    events.execute(() -> {
      JSONObject document = document(wait);
      callback("onPtrGetPrinterInformation", document == null ? CODE_ERR_TIMEOUT : CODE_SUCCESS,
          document == null ? "" : document.toString());
    });
    return 0;
  }

  /** The printer checks the password; the result comes with its settings and its user ID. */
  int verifyPassword(int timeout, String password) {
    if (password == null) return ERR_PARAM;
    if (link == null) return ERR_ILLEGAL;
    int wait = timeout == DEFAULT ? 10000 : timeout;
    events.execute(() -> {
      JSONObject answer = null, document = null;
      try {
        answer = exchange(command("VerifyPassword").put("Password", password), wait);
        document = document(wait);
      } catch (JSONException e) {
        // Reported as a timeout below.
      }
      int code = answer == null || document == null ? CODE_ERR_TIMEOUT : answer.optInt("Result", 255);
      callback("onVerifyPassword", code, document == null ? "" : document.toString(),
          document == null ? null : value(document, "Setting/Password/UserID"));
    });
    return 0;
  }

  int getPrinterSettingEx(int keySet) {
    if (link == null) return ERR_ILLEGAL;
    events.execute(() -> {
      JSONObject document = document(10000);
      callback("onGetPrinterSettingEx", keySet, document == null ? "" : document.toString());
    });
    return 0;
  }

  int setPrinterSettingEx(String json) {
    if (link == null) return ERR_ILLEGAL;
    JSONObject request;
    try {
      request = command("SetSettings").put("Data", new JSONObject(json));
    } catch (JSONException e) {
      return ERR_PARAM;
    }
    events.execute(() -> {
      JSONObject answer = exchange(request, 10000);
      callback("onSetPrinterSettingEx", answer == null ? CODE_ERR_TIMEOUT : answer.optInt("Result", 255));
    });
    return 0;
  }

  PrinterNetworkStatusInfo getNetworkStatus(int timeout) {
    JSONObject document = document(timeout == DEFAULT ? 10000 : timeout);
    if (document == null) return null;
    try {
      Constructor<PrinterNetworkStatusInfo> create = PrinterNetworkStatusInfo.class.getDeclaredConstructor();
      create.setAccessible(true);
      PrinterNetworkStatusInfo info = create.newInstance();
      String ssid = value(document, "Setting/WifiCfg/Ssid");
      boolean wifi = ssid != null && !ssid.isEmpty();
      set(info, "connection", Printer.TRUE);
      set(info, "wifiSignalStatus", wifi ? Printer.WIFI_SIGNAL_GOOD : Printer.WIFI_SIGNAL_NO);
      set(info, "ssid", wifi ? ssid : "");
      String ap = value(document, "Setting/WifiCfg/ApMacAddress");
      set(info, "connectApMacAddress", wifi && ap != null ? ap : "");
      return info;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  int getFirmwareInformation(int timeout, String[] json) {
    if (link == null) return ERR_ILLEGAL;
    JSONObject document = document(timeout);
    if (document == null) return link == null ? ERR_DISCONNECT : ERR_TIMEOUT;
    json[0] = document.toString();
    return 0;
  }

  /** FIRMWARE_MODE_NORMAL when the printer answers in its normal mode (a status request). */
  int getPrinterMode() {
    EposLink l = link;
    if (l == null) return ERR_ILLEGAL;
    return l.status(STATUS_WAIT, 1) == null ? ERR_TIMEOUT : Printer.FIRMWARE_MODE_NORMAL;
  }

  // ── Callbacks into Printer ──────────────────────────────────────────────────

  /** Calls the Printer's private callback of that name on the handle's event thread. */
  private void callback(String name, Object... args) {
    events.execute(() -> {
      for (Method m : Printer.class.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          try {
            m.setAccessible(true);
            m.invoke(printer, args);
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
          }
          return;
        }
      }
      throw new IllegalStateException("Printer has no callback " + name);
    });
  }
}
