// Part of the printer stand-in: reads an ESC/POS byte stream, turns its text into lines
// (LF ends a line; ESC t picks the code page) and skips each command's parameters. DLE EOT n is a
// real-time status request, handed to the stand-in for its answer; every other complete command
// goes to the command sink, GS ( and FS ( with their parameters.
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class EscPosReader {
  /** The line that stands for a paper cut. */
  static final String CUT = "--- cut ---";
  private static final int ESC = 0x1B, GS = 0x1D, DLE = 0x10, FS = 0x1C, LF = 0x0A, CR = 0x0D;

  private final Consumer<String> lineSink;
  private final IntConsumer statusRequest;
  private final Consumer<byte[]> commandSink;
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();
  private Charset charset = Charset.forName("IBM437");
  /** The command being read: its bytes so far, or empty between commands. */
  private final ByteArrayOutputStream command = new ByteArrayOutputStream();
  private int skip, collect;
  /** GS k with m <= 6: its data is taken byte by byte up to the NUL that ends it. */
  private boolean toNul;

  EscPosReader(Consumer<String> lineSink, IntConsumer statusRequest) {
    this(lineSink, statusRequest, command -> { });
  }

  EscPosReader(Consumer<String> lineSink, IntConsumer statusRequest, Consumer<byte[]> commandSink) {
    this.lineSink = lineSink;
    this.statusRequest = statusRequest;
    this.commandSink = commandSink;
  }

  void accept(byte value) {
    int b = value & 0xFF;
    if (skip > 0) {
      skip--;
      return;
    }
    if (collect > 0) {
      command.write(b);
      if (--collect == 0) done();
      return;
    }
    if (toNul) {
      command.write(b);
      if (b == 0) {
        toNul = false;
        done();
      }
      return;
    }
    if (command.size() > 0) {
      command.write(b);
      commandByte();
      return;
    }
    switch (b) {
      case ESC: case GS: case DLE: case FS: command.write(b); break;
      case LF: endLine(); break;
      case CR: break;
      default:
        if (b >= 0x20) line.write(b);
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
    int first = c[0] & 0xFF;
    if (c.length < 2) return;
    int name = c[1] & 0xFF;
    if (first == DLE) {
      if (name != 0x04 && name != 0x14) { done(); return; }
      if (c.length < 3) return;
      if (name == 0x04) {
        statusRequest.accept(c[2] & 0xFF);
        command.reset();
        return;
      }
      // DLE DC4 fn ...: fn 1 and 2 take two more bytes, 3 (buzzer) five, 7 one, 8 seven.
      int fn = c[2] & 0xFF;
      int more = fn == 3 ? 5 : fn == 7 ? 1 : fn == 8 ? 7 : 2;
      if (c.length < 3 + more) return;
      done();
      return;
    }
    if (first == ESC) {
      switch (name) {
        case '@': case '2': case '<': done(); return;
        case 't':
          if (c.length < 3) return;
          charset = codePage(c[2] & 0xFF);
          done();
          return;
        case '*': // ESC * m nL nH d1...dk: bit image, k = n (x 3 for 24-dot modes)
          if (c.length < 5) return;
          int dots = (c[3] & 0xFF) + (c[4] & 0xFF) * 256;
          skip = (c[2] & 0xFF) >= 32 ? dots * 3 : dots;
          done();
          return;
        case 'p': // ESC p m t1 t2: drawer kick pulse
          if (c.length < 5) return;
          done();
          return;
        case 'd': case 'J': // ESC d n, ESC J n: print what is pending, then feed
          if (c.length < 3) return;
          flush();
          done();
          return;
        default: // ESC x n: one parameter byte
          if (c.length < 3) return;
          done();
          return;
      }
    }
    if (first == GS) {
      switch (name) {
        case '(': // GS ( fn pL pH ...: pL + 256 pH parameter bytes, kept with the command
          if (c.length < 5) return;
          collect = (c[3] & 0xFF) + (c[4] & 0xFF) * 256;
          if (collect == 0) done();
          return;
        case '8': // GS 8 fn pL pH ...: pL + 256 pH parameter bytes
          if (c.length < 5) return;
          skip = (c[3] & 0xFF) + (c[4] & 0xFF) * 256;
          done();
          return;
        case 'g': // GS g n m nL nH: maintenance counters
          if (c.length < 6) return;
          done();
          return;
        case 'v': // GS v 0 m xL xH yL yH d1...dk: raster image, k = x * y
          if (c.length < 8) return;
          skip = ((c[4] & 0xFF) + (c[5] & 0xFF) * 256) * ((c[6] & 0xFF) + (c[7] & 0xFF) * 256);
          done();
          return;
        case 'V': // GS V m [n]: the feed-and-cut forms take one more byte
          if (c.length < 3) return;
          int m = c[2] & 0xFF;
          if ((m == 65 || m == 66 || m == 97 || m == 98 || m == 103 || m == 104) && c.length < 4) return;
          lineSink.accept(CUT);
          done();
          return;
        case 'k': // GS k m ...: NUL-terminated data for m <= 6, else n bytes follow
          if (c.length < 3) return;
          int kind = c[2] & 0xFF;
          if (kind <= 6) {
            toNul = true;
            return;
          } else {
            if (c.length < 4) return;
            skip = c[3] & 0xFF;
          }
          done();
          return;
        default: // GS x n: one parameter byte
          if (c.length < 3) return;
          done();
          return;
      }
    }
    // FS ( fn pL pH ... like GS (; FS x [n]: FS . and FS & take none, the others one.
    if (name == '(') {
      if (c.length < 5) return;
      collect = (c[3] & 0xFF) + (c[4] & 0xFF) * 256;
      if (collect == 0) done();
      return;
    }
    if (name == '.' || name == '&' || c.length >= 3) done();
  }

  private void done() {
    commandSink.accept(command.toByteArray());
    command.reset();
  }

  private static Charset codePage(int n) {
    switch (n) {
      case 2: return Charset.forName("IBM850");
      case 5: return Charset.forName("IBM865");
      case 16: return Charset.forName("windows-1252");
      case 19: return Charset.forName("IBM00858");
      default: return Charset.forName("IBM437");
    }
  }

  /** The answer to DLE EOT n for the given state (ESC/POS real-time status). */
  static int statusByte(int request, PrinterStandIn.State state) {
    int value = 0x12; // bits 1 and 4 are always set
    switch (request) {
      case 1: // printer status: bit 3 = offline
        if (state != PrinterStandIn.State.ONLINE && state != PrinterStandIn.State.PAPER_NEAR_END) value |= 0x08;
        break;
      case 2: // offline cause: bit 2 = cover open, bit 5 = stopped by paper end, bit 6 = error
        if (state == PrinterStandIn.State.COVER_OPEN) value |= 0x04;
        if (state == PrinterStandIn.State.PAPER_EMPTY) value |= 0x20;
        if (state == PrinterStandIn.State.OFFLINE) value |= 0x40;
        break;
      case 4: // roll paper sensor: bits 2-3 = near end, bits 5-6 = paper end
        if (state == PrinterStandIn.State.PAPER_NEAR_END) value |= 0x0C;
        if (state == PrinterStandIn.State.PAPER_EMPTY) value |= 0x6C;
        break;
      default:
        break;
    }
    return value;
  }
}
