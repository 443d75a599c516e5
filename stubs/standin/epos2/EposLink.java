// Part of the libepos2 stand-in: one TCP connection to a printer. A reader thread sorts
// what the printer sends: real-time status bytes (answers to DLE EOT) and ESC/POS "header to NUL"
// blocks (process ID responses, user settings, counters, the JSON exchange). Each command goes out
// in one write; a request and its answer are one exchange at a time.
package standin.epos2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class EposLink {
  private static final byte[] DEAD = new byte[0];

  private final Socket socket = new Socket();
  private final OutputStream out;
  private final BlockingQueue<Integer> statusBytes = new LinkedBlockingQueue<>();
  private final BlockingQueue<byte[]> blocks = new LinkedBlockingQueue<>();
  private final Object exchange = new Object();
  private final Consumer<String> processIds;
  private final Consumer<EposLink> dropped;
  private volatile boolean open = true;

  /** Connects; processIds gets each process ID response, dropped the link when the printer goes. */
  EposLink(String ip, int port, int timeout, Consumer<String> processIds, Consumer<EposLink> dropped)
      throws IOException {
    this.processIds = processIds;
    this.dropped = dropped;
    socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), timeout);
    out = socket.getOutputStream();
    Thread reader = new Thread(this::read, "epos2-reader");
    reader.setDaemon(true);
    reader.start();
  }

  boolean isOpen() {
    return open;
  }

  private void read() {
    try (InputStream in = socket.getInputStream()) {
      ByteArrayOutputStream block = null;
      int b;
      while ((b = in.read()) != -1) {
        if (block != null) {
          if (b != 0) {
            block.write(b);
            continue;
          }
          byte[] data = block.toByteArray();
          block = null;
          if (data.length == 6 && data[0] == 0x37 && data[1] == 0x22) {
            processIds.accept(new String(data, 2, 4, StandardCharsets.US_ASCII));
          } else {
            blocks.add(data);
          }
        } else if (b == 0x37 || b == 0x5F) {
          block = new ByteArrayOutputStream();
          block.write(b);
        } else if ((b & 0x93) == 0x12) {
          statusBytes.add(b);
        }
      }
    } catch (IOException e) {
      // The connection is gone; handled below.
    }
    boolean wasOpen = open;
    open = false;
    statusBytes.add(-1);
    blocks.add(DEAD);
    if (wasOpen) dropped.accept(this);
  }

  void write(byte[] command) throws IOException {
    synchronized (out) {
      out.write(command);
      out.flush();
    }
  }

  /** Sends a command and returns the next block the printer answers, or null (timeout, gone). */
  byte[] ask(byte[] command, int timeout) throws IOException, InterruptedException {
    synchronized (exchange) {
      blocks.clear();
      if (!open) return null;
      write(command);
      byte[] answer = blocks.poll(timeout, TimeUnit.MILLISECONDS);
      return answer == DEAD ? null : answer;
    }
  }

  /** The answers to DLE EOT n for each n given, or null when the printer does not answer. */
  int[] status(int timeout, int... requests) {
    synchronized (exchange) {
      statusBytes.clear();
      try {
        if (!open) return null;
        byte[] command = new byte[requests.length * 3];
        for (int i = 0; i < requests.length; i++) {
          command[i * 3] = 0x10;
          command[i * 3 + 1] = 0x04;
          command[i * 3 + 2] = (byte) requests[i];
        }
        write(command);
        int[] answers = new int[requests.length];
        for (int i = 0; i < answers.length; i++) {
          Integer b = statusBytes.poll(timeout, TimeUnit.MILLISECONDS);
          if (b == null || b < 0) return null;
          answers[i] = b;
        }
        return answers;
      } catch (IOException | InterruptedException e) {
        return null;
      }
    }
  }

  void close() {
    open = false;
    try {
      socket.close();
    } catch (IOException e) {
      // Already closed.
    }
  }
}
