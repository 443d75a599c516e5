// Part of the printer stand-in: its JSON document kept flat, as paths such as
// "Setting/Print/Density" to text values, read from and written as nested JSON objects. Objects,
// strings, numbers, true, false and null only; the stand-in runs without a JSON library.
package standin.printer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses a JSON object into a map from slash-joined key paths to leaf text, such as
 * "Setting/Print/Density", and writes such a map back as nested objects; an empty nested object
 * leaves no entry.
 */
final class FlatJson {
  private final String text;
  private int at;

  private FlatJson(String text) {
    this.text = text;
  }

  /** The leaves of a JSON object, by path. */
  static Map<String, String> parse(String json) {
    FlatJson reader = new FlatJson(json);
    Map<String, String> leaves = new LinkedHashMap<>();
    reader.object("", leaves);
    return leaves;
  }

  private void object(String prefix, Map<String, String> leaves) {
    expect('{');
    if (peek() == '}') {
      at++;
      return;
    }
    do {
      String key = string();
      expect(':');
      if (peek() == '{') {
        object(prefix + key + "/", leaves);
      } else if (peek() == '"') {
        leaves.put(prefix + key, string());
      } else {
        // Numbers, true, false and null are kept as raw text, and write quotes every leaf, so a
        // number read here comes back as a JSON string.
        int start = at;
        while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
        leaves.put(prefix + key, text.substring(start, at));
      }
    } while (next() == ',');
    if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("bad JSON at " + at);
  }

  private String string() {
    expect('"');
    StringBuilder s = new StringBuilder();
    char c;
    while ((c = text.charAt(at++)) != '"') {
      if (c == '\\') {
        c = text.charAt(at++);
        if (c == 'u') {
          c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
          at += 4;
        } else if ("bfnrt".indexOf(c) >= 0) {
          c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
        }
      }
      s.append(c);
    }
    return s.toString();
  }

  private char peek() {
    while (Character.isWhitespace(text.charAt(at))) at++;
    return text.charAt(at);
  }

  private char next() {
    char c = peek();
    at++;
    return c;
  }

  private void expect(char c) {
    if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + at);
  }

  /** Nested JSON objects with string values, in the paths' order. */
  static String write(Map<String, String> leaves) {
    Map<String, Object> root = new LinkedHashMap<>();
    for (Map.Entry<String, String> leaf : leaves.entrySet()) {
      String[] keys = leaf.getKey().split("/");
      Map<String, Object> node = root;
      for (int i = 0; i < keys.length - 1; i++) {
        @SuppressWarnings("unchecked")
        Map<String, Object> child =
            (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        node = child;
      }
      node.put(keys[keys.length - 1], leaf.getValue());
    }
    StringBuilder out = new StringBuilder();
    write(root, out);
    return out.toString();
  }

  private static void write(Object value, StringBuilder out) {
    if (value instanceof Map) {
      out.append('{');
      String comma = "";
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        out.append(comma);
        write(e.getKey(), out);
        out.append(':');
        write(e.getValue(), out);
        comma = ",";
      }
      out.append('}');
      return;
    }
    out.append('"');
    for (char c : value.toString().toCharArray()) {
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    out.append('"');
  }
}
