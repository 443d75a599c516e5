// Part of the Star printer stand-in: answers the LAN search on UDP 22222. A probe starts
// with "STR_BCAST" and names the version asked for ("RQ4.0.0" at byte 16); the answer is the NIC's
// setting information, `GS '0' NUL`, a two-byte big-endian length and `name=value;` fields named
// after what the SDK's NicInformation holds, with "RS" and the version asked for as responseVersion
// and the address the prober reached as ipAddress.
package standin.printer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;

public final class StarDiscoveryAnswerer {
  private StarDiscoveryAnswerer() {
  }

  /** Listens on bindAddress:port until the socket is closed; fields gives the printer's NIC fields. */
  public static DatagramSocket start(String bindAddress, int port, Supplier<Map<String, String>> fields)
      throws IOException {
    DatagramSocket socket = new DatagramSocket(null);
    socket.setReuseAddress(true);
    socket.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[1024];
      while (!socket.isClosed()) {
        try {
          DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
          socket.receive(probe);
          String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.ISO_8859_1);
          if (!text.startsWith("STR_BCAST") || text.length() < 25) continue;
          StringBuilder data = new StringBuilder("responseVersion=RS")
              .append(text.substring(18, 25).trim()).append(';')
              .append("ipAddress=").append(localAddressTowards(probe.getAddress())).append(';');
          fields.get().forEach((name, value) -> data.append(name).append('=').append(value).append(';'));
          byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
          byte[] answer = new byte[5 + body.length];
          answer[0] = 0x1D;
          answer[1] = '0';
          answer[3] = (byte) (body.length >> 8);
          answer[4] = (byte) body.length;
          System.arraycopy(body, 0, answer, 5, body.length);
          socket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
        } catch (IOException e) {
          // a closed socket ends the loop; a lost answer is the prober's to repeat
        }
      }
    }, "star-stand-in-discovery");
    thread.setDaemon(true);
    thread.start();
    return socket;
  }

  /** The local address a reply to the prober leaves from (no packet is sent to find it). */
  private static String localAddressTowards(InetAddress prober) throws IOException {
    try (DatagramSocket probe = new DatagramSocket()) {
      probe.connect(prober, 9);
      return probe.getLocalAddress().getHostAddress();
    }
  }
}
