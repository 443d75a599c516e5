// Part of the printer stand-in: reads a Star print stream (Star Line mode and StarPRNT, as
// their published command specifications give them), turns its text into lines (LF ends a line;
// ESC GS t picks the code page), skips each command's parameters and marks a cut (ESC d n) as
// "--- cut ---". EOT, ENQ and ESC ACK SOH are status requests, handed to the stand-in for its
// answer (with 0x04, 0x05 and 0x06); so are ETB, CAN and ESC RS E n, which move its ETB counter
// (0x17, 0x18 and 0x1E).
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class StarReader {
  private static final int ESC = 0x1B, GS = 0x1D, RS = 0x1E, LF = 0x0A, EOT = 0x04, ENQ = 0x05;
  private static final int ACK = 0x06, NUL = 0x00, ETB = 0x17, CAN = 0x18;

  private final Consumer<String> lineSink;
  private final IntConsumer statusRequest;
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();
  private Charset charset = Charset.forName("IBM437");
  /** The command being read: its bytes so far, or empty between commands. */
  private final ByteArrayOutputStream command = new ByteArrayOutputStream();
  private int skip;
  /** A byte that ends the data being skipped (RS after bar code data, NUL after ESC * r and ESC #). */
  private int until = -1;
  /** Between ESC * r A and ESC * r B only raster commands come, no text. */
  private boolean raster;

  StarReader(Consumer<String> lineSink, IntConsumer statusRequest) {
    this.lineSink = lineSink;
    this.statusRequest = statusRequest;
  }

  void accept(byte value) {
    int b = value & 0xFF;
    if (skip > 0) {
      skip--;
      return;
    }
    if (until >= 0) {
      if (b == until) until = -1;
      return;
    }
    if (command.size() > 0) {
      command.write(b);
      commandByte();
      return;
    }
    if (b == ESC || (raster && b == 'b')) {
      command.write(b);
    } else if (b == EOT || b == ENQ || b == ETB || b == CAN) {
      statusRequest.accept(b);
    } else if (!raster && b == LF) {
      endLine();
    } else if (!raster && b >= 0x20) {
      line.write(b); // the one-byte commands (CR, BEL, SUB, FS, EM, SO, DC4, SI, DC2) print nothing
    }
  }

  /** Ends a last line that had no LF. */
  void flush() {
    if (line.size() > 0) endLine();
  }

  private void endLine() {
    lineSink.accept(new String(line.toByteArray(), charset));
    line.reset();
  }

  /** Called with each byte of a command; decides when the command is complete. */
  private void commandByte() {
    byte[] c = command.toByteArray();
    if ((c[0] & 0xFF) == 'b') { // raster data: b n1 n2 d1...dk, k = n1 + n2 x 256
      if (c.length == 3) done((c[1] & 0xFF) + (c[2] & 0xFF) * 256);
      return;
    }
    if (c.length < 2) return;
    switch (c[1] & 0xFF) {
      case '@': case 'E': case 'F': case '4': case '5': case '0': case 'M': case 'P': case ':':
      case 'g': case 0x0E: case 0x14: // ESC SO, ESC DC4
        done(0);
        return;
      case 'd': // ESC d n: cut; the line buffer is printed first
        if (c.length < 3) return;
        flush();
        lineSink.accept("--- cut ---");
        done(0);
        return;
      case 'a': // ESC a n: feed n lines, printing the line buffer
        if (c.length < 3) return;
        flush();
        done(0);
        return;
      case 'i': case 0x07: // ESC i n1 n2 (expansion), ESC BEL n1 n2 (drive pulse width)
        if (c.length == 4) done(0);
        return;
      case ACK: // ESC ACK SOH: status request
        if (c.length < 3) return;
        statusRequest.accept(ACK);
        done(0);
        return;
      case 'b': // ESC b n1 n2 n3 n4 d1...dk RS: bar code
      case '#': // ESC # ... LF NUL: memory switch
        done(0);
        until = (c[1] & 0xFF) == 'b' ? RS : NUL;
        return;
      case '*': // ESC * r x ...: raster commands; A, B and C have no parameters, the others end in NUL
        if (c.length < 4) return;
        int x = c[3] & 0xFF;
        if (x == 'A' || x == 'B') raster = x == 'A';
        done(0);
        if (x != 'A' && x != 'B' && x != 'C') until = NUL;
        return;
      case RS: // ESC RS x n
        if (c.length < 4) return;
        if (c[2] == 'E') statusRequest.accept(RS);
        done(0);
        return;
      case GS:
        escGs(c);
        return;
      default: // ESC x n: one parameter byte
        if (c.length == 3) done(0);
    }
  }

  /** ESC GS x ...: the parameters that each takes. */
  private void escGs(byte[] c) {
    if (c.length < 3) return;
    int x = c[2] & 0xFF;
    switch (x) {
      case 't': // code page
        if (c.length < 4) return;
        charset = codePage(c[3] & 0xFF);
        done(0);
        return;
      case 'A': case 'R': // absolute / relative position n1 n2
        if (c.length == 5) done(0);
        return;
      case 0x03: case 0x07: // ESC GS ETX s n1 n2 (melody), ESC GS BEL m t1 t2 (buzzer)
        if (c.length == 6) done(0);
        return;
      case 0x19: // ESC GS EM DC1|DC2 m n1 n2 (buzzer)
        if (c.length == 7) done(0);
        return;
      case 'y': // QR code: S n m, D 1 m nL nH d1...dk, D 2 nL nH d1...dk, P, I
        if (c.length < 4) return;
        int kind = c[3] & 0xFF;
        if (kind != 'S' && kind != 'D') {
          done(0);
        } else if (kind == 'S' && c.length == 6) {
          done(0);
        } else if (kind == 'D' && c.length >= 5) {
          int head = (c[4] & 0xFF) == '1' ? 8 : 7;
          if (c.length == head) done((c[head - 2] & 0xFF) + (c[head - 1] & 0xFF) * 256);
        }
        return;
      default: // ESC GS x n: one parameter byte
        if (c.length == 4) done(0);
    }
  }

  /** The command is complete; skip the given count of data bytes after it. */
  private void done(int data) {
    command.reset();
    skip = data;
  }

  private static Charset codePage(int n) {
    switch (n) {
      case 4: return Charset.forName("IBM00858");
      case 9: return Charset.forName("IBM865");
      case 32: return Charset.forName("windows-1252");
      default: return Charset.forName("IBM437");
    }
  }
}
