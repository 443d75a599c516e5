// Stand-in for the work of the StarXpandCommandParser native library: the JNI library of
// stubs/native/StarXpandCommandParser hands its two calls here. build() turns a command document
// (README, "Star command documents") into the bytes of one emulation, written from the published
// Star Line mode, StarPRNT, Star dot impact, Star customer display and ESC/POS command
// specifications; fill() fills a template's ${name} fields from field data.
package standin.starxpand;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommandDocument {
  private static final int ESC = 0x1B, GS = 0x1D, LF = 0x0A, CR = 0x0D, FF = 0x0C;
  private static final int BEL = 0x07, SUB = 0x1A;
  private static final Charset CP1252 = Charset.forName("windows-1252");
  private static final List<String> ALIGN = Arrays.asList("left", "center", "right");
  private static final List<String> CUT = Arrays.asList("full", "partial");
  /** logCode of fill() when the field data lacks a field that the template names. */
  private static final int MISSING_FIELD = 1;

  private CommandDocument() {
  }

  /** a(): the bytes of the document for the emulation. No model needs bytes of its own. */
  public static byte[] build(String command, String emulation) {
    JSONArray actions = array(command, "Command");
    boolean star = emulation.equals("StarPRNT") || emulation.equals("StarLine")
        || emulation.equals("StarDot");
    boolean escPos = emulation.equals("EscPos") || emulation.equals("EscPosMobile");
    boolean display = emulation.equals("StarCD5");
    if (emulation.equals("StarGraphic")) {
      throw new UnsupportedOperationException(
          "StarGraphic printers print raster images only; this stand-in renders no text as raster");
    }
    if (!star && !escPos && !display) {
      throw new IllegalArgumentException("Unknown emulation: " + emulation);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Initialize, then code page 1252 (Star: ESC GS t 32; ESC/POS: ESC t 16); a display is cleared.
    write(out, ESC, '@');
    if (star) write(out, ESC, GS, 't', 32);
    if (escPos) write(out, ESC, 't', 16);
    if (display) write(out, FF);
    for (int i = 0; i < actions.length(); i++) {
      JSONObject action = actions.optJSONObject(i);
      if (action == null || action.length() != 1) {
        throw new IllegalArgumentException("Action " + i + " must be an object with one key: "
            + actions.opt(i));
      }
      String name = action.keys().next();
      if (display && !name.equals("text")) {
        throw new IllegalArgumentException("StarCD5 is a customer display: it shows text only, not "
            + name);
      }
      try {
        switch (name) {
          case "text":
            text(out, action.getString(name), display);
            break;
          case "align": {
            int n = choice(ALIGN, action.getString(name), name);
            if (star) write(out, ESC, GS, 'a', n);
            else write(out, ESC, 'a', n);
            break;
          }
          case "bold":
            if (star) write(out, ESC, action.getBoolean(name) ? 'E' : 'F');
            else write(out, ESC, 'E', action.getBoolean(name) ? 1 : 0);
            break;
          case "magnify": {
            JSONObject size = action.getJSONObject(name);
            int most = emulation.equals("StarDot") ? 2 : star ? 6 : 8;
            int width = range(size.optInt("width", 1), 1, most, "magnify width");
            int height = range(size.optInt("height", 1), 1, most, "magnify height");
            if (emulation.equals("StarDot")) write(out, ESC, 'W', width - 1, ESC, 'h', height - 1);
            else if (star) write(out, ESC, 'i', height - 1, width - 1);
            else write(out, GS, '!', (width - 1) << 4 | (height - 1));
            break;
          }
          case "feed":
            write(out, ESC, star ? 'a' : 'd', range(action.getInt(name), 0, 255, "feed"));
            break;
          case "cut": {
            // Feed to the cutting position, then cut.
            int partial = choice(CUT, action.getString(name), name);
            if (star) write(out, ESC, 'd', 2 + partial);
            else write(out, GS, 'V', 65 + partial, 0);
            break;
          }
          case "drawer": {
            int drawer = range(action.getInt(name), 1, 2, "drawer");
            // Star: BEL drives external device 1, SUB device 2. ESC/POS: ESC p m t1 t2 on pin 2 or
            // 5, 50 ms on and 500 ms off.
            if (star) write(out, drawer == 1 ? BEL : SUB);
            else write(out, ESC, 'p', drawer - 1, 25, 250);
            break;
          }
          default:
            throw new IllegalArgumentException("Unknown action: " + name);
        }
      } catch (JSONException e) {
        throw new IllegalArgumentException("Action " + i + " (" + name + "): " + e.getMessage(), e);
      }
    }
    return out.toByteArray();
  }

  /**
   * b(): the template with each ${name} replaced by the field data's value of name. Returns the
   * command, the logCode (-1, or MISSING_FIELD when a field has no value and was left empty), the
   * logMessage and the logDetail (the missing names).
   */
  public static String[] fill(String template, String fieldData) {
    JSONArray actions = array(template, "Template");
    JSONObject fields;
    try {
      fields = new JSONObject(fieldData);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Field data is Invalid JSON format. " + e.getMessage(), e);
    }
    Set<String> missing = new LinkedHashSet<>();
    for (int i = 0; i < actions.length(); i++) {
      JSONObject action = actions.optJSONObject(i);
      JSONArray names = action == null ? null : action.names();
      for (int k = 0; names != null && k < names.length(); k++) {
        String key = names.optString(k);
        Object value = action.opt(key);
        if (value instanceof String) {
          try {
            action.put(key, replace((String) value, fields, missing));
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
    if (missing.isEmpty()) return new String[] {actions.toString(), "-1", "", ""};
    return new String[] {actions.toString(), String.valueOf(MISSING_FIELD),
        "Field data has no value for a template field.", String.join(", ", missing)};
  }

  private static String replace(String text, JSONObject fields, Set<String> missing) {
    StringBuilder out = new StringBuilder();
    int at = 0;
    for (int open = text.indexOf("${"); open >= 0; open = text.indexOf("${", at)) {
      int close = text.indexOf('}', open + 2);
      if (close < 0) break;
      String name = text.substring(open + 2, close);
      out.append(text, at, open);
      if (fields.isNull(name)) missing.add(name);
      else out.append(fields.opt(name));
      at = close + 1;
    }
    return out.append(text.substring(at)).toString();
  }

  private static JSONArray array(String json, String what) {
    try {
      return new JSONArray(json);
    } catch (JSONException e) {
      throw new IllegalArgumentException(what + " is not a JSON array of actions: "
          + e.getMessage(), e);
    }
  }

  /** Text in code page 1252; a newline ends the line (LF, or CR LF on a display). */
  private static void text(ByteArrayOutputStream out, String text, boolean display) {
    String[] lines = text.split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      if (i > 0 && display) out.write(CR);
      if (i > 0) out.write(LF);
      byte[] bytes = lines[i].getBytes(CP1252);
      out.write(bytes, 0, bytes.length);
    }
  }

  private static int choice(List<String> values, String value, String name) {
    int n = values.indexOf(value);
    if (n < 0) throw new IllegalArgumentException(name + " must be one of " + values + ": " + value);
    return n;
  }

  private static int range(int value, int low, int high, String name) {
    if (value < low || value > high) {
      throw new IllegalArgumentException(name + " must be " + low + " to " + high + ": " + value);
    }
    return value;
  }

  private static void write(ByteArrayOutputStream out, int... bytes) {
    for (int b : bytes) out.write(b);
  }
}
