// Stand-in for the WLAN setting service of a Star setting device: the device side of the
// Bluetooth LE AT service, free of any transport (command bytes in, reply bytes out). It answers
// ATW, ATWS, ATWSEC?, ATWSSID?, ATWINSPECT, ATWPROF=, ATWSSID=, ATWSEC=, ATWPSK= and ATWSET=1 from
// a small state: the access points it sees and its current settings. The set commands stage new
// settings and ATWSET=1 applies them; profile '0' ('1' access point, '2' station) brings back the
// factory settings. Replies are "key = value" lines ending in OK, as the SDK's parsers read them.
package standin.setting;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WLanSettingDevice {
  /** An access point the device sees; key is its WPA key (empty for an open one). */
  public static final class AccessPoint {
    final String ssid, bssid, security, key;
    final int channel, rssi;

    public AccessPoint(String ssid, String bssid, int channel, int rssi, String security, String key) {
      this.ssid = ssid;
      this.bssid = bssid;
      this.channel = channel;
      this.rssi = rssi;
      this.security = security;
      this.key = key;
    }
  }

  private static final List<String> SECURITIES =
      Arrays.asList("OPEN", "WPA-PSK", "WPA2-PSK", "WPA3-SAE", "AUTO");

  private final String ownBssid;
  private final String factorySsid;
  private final List<AccessPoint> visible;
  private final ByteArrayOutputStream input = new ByteArrayOutputStream();
  private final List<String> commands = new ArrayList<>();
  // Current settings; joined is the access point a station is connected to, or null.
  private String mode, ssid, security, key;
  private AccessPoint joined;
  // Settings staged by the set commands until ATWSET=1.
  private Character stagedProfile;
  private String stagedSsid, stagedSecurity, stagedKey;

  public WLanSettingDevice(String ownBssid, String factorySsid, List<AccessPoint> visible) {
    this.ownBssid = ownBssid;
    this.factorySsid = factorySsid;
    this.visible = new ArrayList<>(visible);
    factorySettings();
  }

  private void factorySettings() {
    mode = "uAP";
    ssid = factorySsid;
    security = "OPEN";
    key = "";
    joined = null;
  }

  /** Takes bytes written to the device; returns the replies to every command they complete. */
  public synchronized byte[] receive(byte[] data) {
    StringBuilder reply = new StringBuilder();
    for (byte c : data) {
      if (c == '\r') {
        commands.add(new String(input.toByteArray(), StandardCharsets.UTF_8));
        reply.append(answer(commands.get(commands.size() - 1)));
        input.reset();
      } else {
        input.write(c);
      }
    }
    return reply.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** Every command received so far, in order, without its CR. */
  public synchronized List<String> commands() {
    return new ArrayList<>(commands);
  }

  /**
   * The status byte of the advertisement: bit 0 station (infrastructure) mode, bit 1 wired LAN
   * (never, here), bit 2 WLAN disabled (never), bit 3 joined to an access point.
   */
  public synchronized int serviceStatus() {
    return (mode.equals("Station") ? 0x01 : 0) | (joined != null ? 0x08 : 0);
  }

  private String answer(String command) {
    switch (command) {
      case "ATW":
        if (mode.equals("uAP")) {
          return ok("ssid = " + ssid, "Mode = uAP", "Bssid = " + ownBssid, "Channel = 1");
        }
        return ok("ssid = " + (joined != null ? joined.ssid : ""), "Mode = Station",
            "Bssid = " + (joined != null ? joined.bssid : ""),
            "Channel = " + (joined != null ? joined.channel : 0));
      case "ATWS":
        // The key itself is never shown: "pass" stands for a key that is set.
        List<String> lines = new ArrayList<>(Arrays.asList("SSID: " + ssid,
            "Security Type: " + security, "Security key: " + (key.isEmpty() ? "" : "pass")));
        if (joined != null) {
          lines.add("RSSI: " + joined.rssi + " dBm");
        }
        return ok(lines.toArray(new String[0]));
      case "ATWSEC?":
        return ok("Security = " + security);
      case "ATWSSID?":
        return ok("ssid = " + ssid);
      case "ATWINSPECT":
        if (visible.isEmpty()) {
          return "\r\nERROR (SCAN TIMEOUT)\r\n";
        }
        List<String> found = new ArrayList<>();
        for (AccessPoint ap : visible) {
          found.addAll(Arrays.asList("ssid = " + ap.ssid, "bssid = " + ap.bssid,
              "channel = " + ap.channel, "indicator = " + ap.rssi, "security = " + ap.security));
        }
        return ok(found.toArray(new String[0]));
      case "ATWSET=1":
        apply();
        return ok();
      default:
        return set(command);
    }
  }

  private String set(String command) {
    int eq = command.indexOf('=');
    String name = eq < 0 ? command : command.substring(0, eq + 1);
    String value = eq < 0 ? "" : command.substring(eq + 1);
    switch (name) {
      case "ATWPROF=":
        if (value.length() != 1 || "012".indexOf(value.charAt(0)) < 0) {
          return error();
        }
        stagedProfile = value.charAt(0);
        return ok();
      case "ATWSSID=":
        stagedSsid = value;
        return ok();
      case "ATWSEC=":
        if (!SECURITIES.contains(value)) {
          return error();
        }
        stagedSecurity = value;
        return ok();
      case "ATWPSK=":
        stagedKey = value;
        return ok();
      default:
        return error();
    }
  }

  private void apply() {
    if (stagedProfile != null && stagedProfile == '0') {
      factorySettings();
    } else {
      if (stagedProfile != null) {
        mode = stagedProfile == '1' ? "uAP" : "Station";
      }
      ssid = stagedSsid != null ? stagedSsid : ssid;
      security = stagedSecurity != null ? stagedSecurity : security;
      key = stagedKey != null ? stagedKey : key;
      joined = mode.equals("Station") ? find() : null;
    }
    stagedProfile = null;
    stagedSsid = stagedSecurity = stagedKey = null;
  }

  // A station joins the access point with its SSID when the security agrees (AUTO takes any) and
  // the key is that access point's key.
  private AccessPoint find() {
    for (AccessPoint ap : visible) {
      if (ap.ssid.equals(ssid) && (security.equals("AUTO") || security.equals(ap.security))
          && key.equals(ap.key)) {
        return ap;
      }
    }
    return null;
  }

  private static String ok(String... lines) {
    StringBuilder reply = new StringBuilder();
    for (String line : lines) {
      reply.append("\r\n").append(line);
    }
    return reply.append("\r\n\r\nOK\r\n").toString();
  }

  private static String error() {
    return "\r\nERROR\r\n";
  }
}
