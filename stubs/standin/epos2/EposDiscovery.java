// Part of the libepos2 stand-in: printer discovery over UDP. Until stopped it sends the
// probe "EPSONQ" to port 3289 of the filter's broadcast address every half second; each printer
// that answers "EPSONq" with "model=" and "mac=" lines is reported once, from this thread, through
// Discovery.onDiscovery with a DeviceInfo (target "TCP:<its address>"). TCP discovery only.
package standin.epos2;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.FilterOption;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

final class EposDiscovery {
  static final int PORT = 3289;
  private static DatagramSocket socket;
  private static Thread searcher;

  private EposDiscovery() { }

  static synchronized int start(FilterOption filter) {
    if (socket != null) return Epos2Exception.ERR_ILLEGAL;
    // Only the port type, broadcast address and device type are read here, so the other
    // FilterOption settings, such as the Epson filter and device model, have no effect, unlike in
    // Epson's library.
    int port = filter.getPortType();
    if (port != Discovery.PORTTYPE_ALL && port != Discovery.PORTTYPE_TCP) {
      throw new UnsupportedOperationException("the libepos2 stand-in discovers TCP printers only");
    }
    String broadcast = filter.getBroadcast();
    if (broadcast == null || !broadcast.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
      return Epos2Exception.ERR_PARAM;
    }
    int type = filter.getDeviceType();
    boolean printers = type == Discovery.TYPE_ALL || type == Discovery.TYPE_PRINTER;
    try {
      DatagramSocket s = new DatagramSocket();
      s.setBroadcast(true);
      s.setSoTimeout(500);
      InetAddress to = InetAddress.getByName(broadcast);
      socket = s;
      searcher = new Thread(() -> search(s, to, printers), "epos2-discovery");
      searcher.setDaemon(true);
      searcher.start();
      return 0;
    } catch (IOException e) {
      return Epos2Exception.ERR_FAILURE;
    }
  }

  static int stop() {
    Thread stopping;
    synchronized (EposDiscovery.class) {
      if (socket == null) return Epos2Exception.ERR_ILLEGAL;
      socket.close();
      socket = null;
      stopping = searcher;
    }
    try {
      stopping.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return 0;
  }

  private static void search(DatagramSocket s, InetAddress to, boolean printers) {
    byte[] probe = "EPSONQ".getBytes(StandardCharsets.US_ASCII);
    Set<String> found = new HashSet<>();
    byte[] answer = new byte[1024];
    while (!s.isClosed()) {
      try {
        s.send(new DatagramPacket(probe, probe.length, to, PORT));
      } catch (IOException e) {
        // No route to that broadcast address: keep listening until stopped.
      }
      long until = System.currentTimeMillis() + 500;
      while (!s.isClosed() && System.currentTimeMillis() < until) {
        DatagramPacket packet = new DatagramPacket(answer, answer.length);
        try {
          s.receive(packet);
        } catch (SocketTimeoutException e) {
          break;
        } catch (IOException e) {
          return;
        }
        String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        String ip = packet.getAddress().getHostAddress();
        if (printers && text.startsWith("EPSONq") && found.add(ip)) report(ip, text);
      }
    }
  }

  private static void report(String ip, String answer) {
    String model = "", mac = "";
    for (String line : answer.substring(6).split("\n")) {
      if (line.startsWith("model=")) model = line.substring(6);
      if (line.startsWith("mac=")) mac = line.substring(4);
    }
    try {
      DeviceInfo info = new DeviceInfo();
      Object[][] fields = {{"deviceType", Discovery.TYPE_PRINTER}, {"target", "TCP:" + ip},
          {"deviceName", model}, {"ipAddress", ip}, {"macAddress", mac}, {"bdAddress", ""},
          {"leBdAddress", ""}};
      for (Object[] field : fields) {
        Field f = DeviceInfo.class.getDeclaredField((String) field[0]);
        f.setAccessible(true);
        f.set(info, field[1]);
      }
      Method onDiscovery = Discovery.class.getDeclaredMethod("onDiscovery", DeviceInfo.class);
      onDiscovery.setAccessible(true);
      onDiscovery.invoke(null, info);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
