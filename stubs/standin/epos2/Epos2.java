// Stand-in for Epson's libepos2, Java half: stubs/native/epos2/epos2.c forwards each
// native of the ePOS2 jar and of Printer.java here, to the static method of the same name (an
// instance native passes its object first). Handles are EposPrinter objects; discovery is
// EposDiscovery. Natives that are not here are not provided, and calling one fails loudly.
package standin.epos2;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterNetworkStatusInfo;
import com.epson.epos2.printer.PrinterStatusInfo;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Epos2 {
  private static final Map<Long, EposPrinter> HANDLES = new ConcurrentHashMap<>();
  private static final AtomicLong NEXT = new AtomicLong();
  private static volatile String storagePath;

  private Epos2() { }

  private static EposPrinter of(long handle) {
    EposPrinter printer = HANDLES.get(handle);
    if (printer == null) throw new IllegalArgumentException("no epos2 printer handle " + handle);
    return printer;
  }

  static int nativeEpos2CreateHandle(Object self, int series, int lang, long[] handle) {
    if (handle == null || series < Printer.TM_M10 || series > Printer.SB_M30) {
      return Epos2Exception.ERR_PARAM;
    }
    long id = NEXT.incrementAndGet();
    HANDLES.put(id, new EposPrinter((Printer) self, lang));
    handle[0] = id;
    return 0;
  }

  static int nativeEpos2DestroyHandle(Object self, long h) {
    EposPrinter printer = HANDLES.remove(h);
    if (printer == null) return Epos2Exception.ERR_PARAM;
    printer.destroy();
    return 0;
  }

  static int nativeEpos2Connect(Object self, long h, String target, long timeout, Object context) {
    return target == null ? Epos2Exception.ERR_PARAM : of(h).connect(target, timeout);
  }

  static int nativeEpos2Disconnect(Object self, long h) {
    return of(h).disconnect();
  }

  static PrinterStatusInfo nativeEpos2GetStatus(Object self, long h) {
    return of(h).getStatus();
  }

  static int nativeEpos2SendData(Object self, long h, long timeout, String job, int type) {
    return of(h).sendData(timeout, job);
  }

  static int nativeEpos2RequestPrintJobStatus(Object self, long h, String job) {
    return of(h).requestPrintJobStatus(job);
  }

  static int nativeEpos2ClearCommandBuffer(Object self, long h) {
    return of(h).clear();
  }

  static int nativeEpos2BeginTransaction(Object self, long h) {
    return of(h).beginTransaction();
  }

  static int nativeEpos2EndTransaction(Object self, long h) {
    return of(h).endTransaction();
  }

  static int nativeEpos2AddText(Object self, long h, String text) {
    return of(h).addText(text);
  }

  static int nativeEpos2AddTextAlign(Object self, long h, int align) {
    return of(h).addTextAlign(align);
  }

  static int nativeEpos2AddTextSize(Object self, long h, long width, long height) {
    return of(h).addTextSize(width, height);
  }

  static int nativeEpos2AddTextStyle(Object self, long h, int reverse, int ul, int em, int color) {
    return of(h).addTextStyle(reverse, ul, em, color);
  }

  static int nativeEpos2AddFeedLine(Object self, long h, long lines) {
    return of(h).addFeedLine(lines);
  }

  static int nativeEpos2AddCut(Object self, long h, int type) {
    return of(h).addCut(type);
  }

  static int nativeEpos2AddHLine(Object self, long h, long x1, long x2, int style) {
    return of(h).addHLine(x1, x2, style);
  }

  static int nativeEpos2AddVLineBegin(Object self, long h, long x, int style, int[] id) {
    return of(h).addVLineBegin(x, style, id);
  }

  static int nativeEpos2AddVLineEnd(Object self, long h, int id) {
    return of(h).addVLineEnd(id);
  }

  static int nativeEpos2AddLayout(Object self, long h, int type, long width, long height,
      long marginTop, long marginBottom, long offsetCut, long offsetLabel) {
    return of(h).addLayout(type, width, height, marginTop, marginBottom, offsetCut, offsetLabel);
  }

  static int nativeEpos2SetBufferingEnabled(Object self, long h, int method) {
    return of(h).setBufferingEnabled(method);
  }

  static int nativeEpos2SetInterval(Object self, long h, long interval) {
    return of(h).setInterval(interval);
  }

  static int nativeEpos2StartMonitor(Object self, long h) {
    return of(h).startMonitor();
  }

  static int nativeEpos2StopMonitor(Object self, long h) {
    return of(h).stopMonitor();
  }

  /**
   * The timeout is dropped, so the command never waits or times out here, whereas Epson's library
   * waits at most that long for the printer.
   */
  static int nativeEpos2ForceCommand(Object self, long h, byte[] command, int timeout) {
    return of(h).forceCommand(command);
  }

  static int nativeEpos2ForceStopSound(Object self, long h, int duration) {
    return of(h).forceStopSound();
  }

  static String nativeEpos2GetAdmin(Object self, long h) {
    return of(h).documentValue("Setting/NwDevInfo/Admin");
  }

  static String nativeEpos2GetLocation(Object self, long h) {
    return of(h).documentValue("Setting/NwDevInfo/Location");
  }

  static int nativeEpos2GetMaintenanceCounter(Object self, long h, int timeout, int type, int[] v) {
    return of(h).maintenanceCounter(timeout, type, v);
  }

  static int nativeEpos2ResetMaintenanceCounter(Object self, long h, int timeout, int type) {
    return of(h).resetMaintenanceCounter(timeout, type);
  }

  static int nativeEpos2GetPrinterSetting(Object self, long h, int timeout, int type, int[] v) {
    return of(h).printerSetting(timeout, type, v);
  }

  static int nativeEpos2SetPrinterSetting(Object self, long h, int timeout, int[] types, int[] v) {
    return of(h).setPrinterSetting(timeout, types, v);
  }

  static int nativeEpos2GetPrinterInformation(Object self, long h, int timeout) {
    return of(h).getPrinterInformation(timeout);
  }

  static int nativeEpos2VerifyPassword(Object self, long h, int timeout, String password) {
    return of(h).verifyPassword(timeout, password);
  }

  static int nativeEpos2GetPrinterSettingEx(Object self, long h, int keySet) {
    return of(h).getPrinterSettingEx(keySet);
  }

  static int nativeEpos2SetPrinterSettingEx(Object self, long h, int keySet, String json) {
    return json == null ? Epos2Exception.ERR_PARAM : of(h).setPrinterSettingEx(json);
  }

  static PrinterNetworkStatusInfo nativeEpos2GetNetworkStatus(Object self, long h, int timeout) {
    return of(h).getNetworkStatus(timeout);
  }

  static int nativeEpos2GetPrinterMode(Object self, long h) {
    return of(h).getPrinterMode();
  }

  static int nativeEpos2GetFirmwareInformation(Object self, long h, int timeout, String[] json) {
    return json == null ? Epos2Exception.ERR_PARAM : of(h).getFirmwareInformation(timeout, json);
  }

  /** The printer stand-in keeps its admin ID in this form: SHA-256 of the ID, in hex. */
  static String nativeEpos2LXPVKGUE(String userId) {
    return digest(userId);
  }

  /** Passwords travel in the same form. */
  static String nativeEpos2ZMKLWTQV(String password) {
    return digest(password);
  }

  private static String digest(String text) {
    if (text == null) return null;
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(sha.digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Where connection information is kept; the directory must exist. */
  static int nativeEpos2SetStoragePath(String path) {
    if (path == null || !new File(path).isDirectory()) return Epos2Exception.ERR_PARAM;
    storagePath = path;
    return 0;
  }

  static int nativeEpos2DiscoveryStart(Object context, FilterOption filter) {
    return EposDiscovery.start(filter);
  }

  static int nativeEpos2DiscoveryStop() {
    return EposDiscovery.stop();
  }

  /** The ePOS SDK release that react-native-esc-pos-printer 4.5.0 ships (its ePOS2.h names it). */
  static String nativeEpos2GetSdkVersion() {
    return "2.33.1";
  }

  /** The log settings: the device's details, which start the log. */
  static int nativeReadLogSettings(String a, String b, String c, String d, String e, String f,
      String g, String h, String i) {
    android.util.Log.v("epos2", "log settings " + String.join(", ", a, b, c, d, e, f, g, h, i));
    return 0;
  }

  static void nativeLogOutput(int type, long handle, String function, int result, String text) {
    android.util.Log.v("epos2", type + " " + handle + " " + function + " " + result + " " + text);
  }
}
