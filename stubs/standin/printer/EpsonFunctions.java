// Part of the printer stand-in: what an Epson TM printer answers besides text and
// real-time status. The process ID response (GS ( H fn 48) once the data before it is printed,
// which needs the printer online; user setting mode (GS ( E fn 1, 2) with paper width, print
// density and print speed (fn 5 sets, fn 6 answers); maintenance counters of lines fed and
// autocutter cuts (GS g 0 resets, GS g 2 answers). Its JSON document (product, settings, network,
// thermal head, counters) goes through a JSON exchange of this stand-in's own, GS ( j pL pH
// <request>, answered 37h 6Ah <JSON> NUL: {"Command":"GetSettings"}, {"Command":"SetSettings",
// "Data":{...}} and {"Command":"VerifyPassword","Password":...}. With PasswordAuth "Enable",
// settings are changed only with the admin password, sent in Setting/NwCSAuth/Password as its
// SHA-256 in hex; AdminId holds the user ID in that form. It answers the discovery probe
// "EPSONQ" on UDP with "EPSONq", its model and the MAC address of the interface that heard it.
package standin.printer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EpsonFunctions {
  private static final String[] SETTINGS = {null, null, null, "Setting/Print/RollPaperWidth", null,
      "Setting/Print/Density", "Setting/Print/Speed"};

  private final PrinterStandIn printer;
  private final Map<String, String> document = new LinkedHashMap<>();
  private volatile String password = "epson";
  private boolean settingMode;
  private long linesFed, cuts, linesFedTotal, cutsTotal;

  EpsonFunctions(PrinterStandIn printer, String model) {
    this.printer = printer;
    String[][] defaults = {{"PrinterSpec/Product/ProductName", model},
        {"PrinterSpec/Product/SerialNo", "X5E0000001"},
        {"PrinterSpec/Product/PrinterFirmVersion", "1.00 ESC/POS"},
        {"Setting/Print/RollPaperWidth", "6"}, {"Setting/Print/Density", "0"},
        {"Setting/Print/Speed", "10"}, {"Setting/NwDevInfo/Admin", ""},
        {"Setting/NwDevInfo/Location", ""}, {"Setting/NwDevInfo/PasswordAuth", "Enable"},
        {"Setting/NwDevInfo/AdminId", sha256("epson")}, {"Setting/Password/UserID", "epson"},
        {"Setting/WifiCfg/Ssid", ""}, {"Maintenance/ThermalHead/NumberOfWarningDot", "0"},
        {"Maintenance/ThermalHead/PositionOfWarningDot", ""},
        {"Maintenance/ThermalHead/NumberOfBrokenDot", "0"},
        {"Maintenance/ThermalHead/PositionOfBrokenDot", ""}};
    for (String[] d : defaults) document.put(d[0], d[1]);
  }

  /** Sets a value of the printer's JSON document, e.g. "Setting/NwDevInfo/Location". */
  public synchronized void set(String path, String value) {
    document.put(path, value);
  }

  public synchronized String get(String path) {
    return document.get(path);
  }

  /** The admin password (default "epson"). */
  public void setPassword(String password) {
    this.password = password;
  }

  synchronized void linePrinted() {
    linesFed++;
    linesFedTotal++;
  }

  /** A command the reader finished; answers go to out. */
  synchronized void command(byte[] c, OutputStream out) throws IOException {
    int first = c[0] & 0xFF, name = c.length > 1 ? c[1] & 0xFF : 0;
    if (first == 0x1B && name == 'd' && c.length == 3) {
      linesFed += c[2] & 0xFF;
      linesFedTotal += c[2] & 0xFF;
    } else if (first == 0x1D && name == 'V') {
      cuts++;
      cutsTotal++;
    } else if (first == 0x1D && name == 'g' && c.length == 6) {
      boolean feed = c[4] == 20;
      if (c[2] == '0') {
        if (feed) linesFed = 0;
        else cuts = 0;
      } else if (c[2] == '2') {
        answer(out, "_" + (feed ? linesFed : cuts));
      }
    } else if (first == 0x1D && name == '(' && c.length > 5) {
      int fn = c[5] & 0xFF;
      if (c[2] == 'H' && fn == 48 && c.length == 11 && printable()) {
        answer(out, "7\"" + new String(c, 7, 4, StandardCharsets.US_ASCII));
      } else if (c[2] == 'E') {
        userSetting(fn, c, out);
      } else if (c[2] == 'j') {
        String reply;
        try {
          reply = exchange(new String(c, 5, c.length - 5, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
          reply = result(47); // not a JSON request it can read
        }
        answer(out, "7j" + reply);
      }
    }
  }

  private boolean printable() {
    PrinterStandIn.State state = printer.state();
    return state == PrinterStandIn.State.ONLINE || state == PrinterStandIn.State.PAPER_NEAR_END;
  }

  private void userSetting(int fn, byte[] c, OutputStream out) throws IOException {
    if (fn == 1) {
      settingMode = true;
      answer(out, "7 ");
    } else if (fn == 2) {
      settingMode = false;
    } else if (fn == 5 && settingMode) {
      for (int i = 6; i + 2 < c.length; i += 3) {
        int a = c[i] & 0xFF, n = (c[i + 1] & 0xFF) + (c[i + 2] & 0xFF) * 256;
        if (valid(a, n)) document.put(SETTINGS[a], String.valueOf(n));
      }
    } else if (fn == 6 && settingMode && c.length == 7 && c[6] >= 0 && c[6] < SETTINGS.length
        && SETTINGS[c[6]] != null) {
      answer(out, "7'" + c[6] + "\u001f" + document.get(SETTINGS[c[6]]));
    }
  }

  /** The ranges of GS ( E fn 5: paper width 2-6, density 0-6 or 65530-65535, speed 1-17. */
  private static boolean valid(int a, int n) {
    switch (a) {
      case 3: return n >= 2 && n <= 6;
      case 5: return n <= 6 || n >= 65530;
      case 6: return n >= 1 && n <= 17;
      default: return false;
    }
  }

  private String exchange(String request) {
    Map<String, String> r = FlatJson.parse(request);
    switch (r.getOrDefault("Command", "")) {
      case "GetSettings":
        Map<String, String> answer = new LinkedHashMap<>(document);
        answer.put("Maintenance/Counter/RollPaper_FeedLines", String.valueOf(linesFedTotal));
        answer.put("Maintenance/Counter/RollPaper_CutterDrives", String.valueOf(cutsTotal));
        return FlatJson.write(answer);
      case "VerifyPassword":
        return result(!locked() || password.equals(r.get("Password")) ? 0 : 49);
      case "SetSettings":
        if (locked() && !sha256(password).equals(r.get("Data/Setting/NwCSAuth/Password"))) {
          return result(49);
        }
        Map<String, String> changes = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : r.entrySet()) {
          String path = e.getKey().substring(e.getKey().indexOf('/') + 1);
          if (!e.getKey().startsWith("Data/Setting/") || path.startsWith("Setting/NwCSAuth/")) continue;
          for (int a = 3; a < SETTINGS.length; a++) {
            if (path.equals(SETTINGS[a]) && !valid(a, Integer.parseInt(e.getValue()))) return result(39);
          }
          changes.put(path, e.getValue());
        }
        document.putAll(changes);
        return result(0);
      default:
        return result(39);
    }
  }

  private boolean locked() {
    return "Enable".equals(document.get("Setting/NwDevInfo/PasswordAuth"));
  }

  private static String result(int code) {
    return FlatJson.write(Collections.singletonMap("Result", String.valueOf(code)));
  }

  /** A "header to NUL" answer. */
  private static void answer(OutputStream out, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    byte[] data = new byte[body.length + 1];
    System.arraycopy(body, 0, data, 0, body.length);
    out.write(data);
    out.flush();
  }

  static String sha256(String text) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(sha.digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Answers discovery probes on UDP at that address and port until the socket closes. */
  DatagramSocket answerDiscovery(String bindAddress, int port) throws IOException {
    DatagramSocket socket = new DatagramSocket(null);
    socket.setReuseAddress(true);
    socket.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
    Thread answering = new Thread(() -> {
      byte[] buffer = new byte[512];
      while (!socket.isClosed()) {
        try {
          DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
          socket.receive(probe);
          if (!new String(buffer, 0, probe.getLength(), StandardCharsets.US_ASCII).startsWith("EPSONQ")) {
            continue;
          }
          byte[] reply = ("EPSONq" + "model=" + get("PrinterSpec/Product/ProductName") + "\nmac="
              + mac(probe.getAddress()) + "\n").getBytes(StandardCharsets.UTF_8);
          socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
        } catch (IOException e) {
          // Closed, or the asker is gone.
        }
      }
    }, "printer-stand-in-discovery");
    answering.setDaemon(true);
    answering.start();
    return socket;
  }

  /** The MAC address of the interface on the asker's subnet, as 00:11:22:33:44:55, or "". */
  private static String mac(InetAddress asker) throws IOException {
    byte[] a = asker.getAddress();
    for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
        byte[] b = ia.getAddress().getAddress();
        int prefix = ia.getNetworkPrefixLength(), bits = 0;
        while (b.length == a.length && bits < prefix
            && ((a[bits / 8] ^ b[bits / 8]) & (0x80 >> (bits % 8))) == 0) {
          bits++;
        }
        byte[] hw = nif.getHardwareAddress();
        if (b.length == a.length && bits == prefix && hw != null) {
          return HexFormat.ofDelimiter(":").withUpperCase().formatHex(hw);
        }
      }
    }
    return "";
  }
}
