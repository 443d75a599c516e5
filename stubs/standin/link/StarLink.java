/*
 * Stand-in glue: the Star printer stand-in (StarPrinterDevice) as the session of a Bluetooth, BLE
 * or USB link stand-in, one device connection per link connection. The printer's information
 * request, ESC GS ) I 1 0 '1' (its interface addresses, which the SDK's auto-switch open stores),
 * is answered here from the addresses the printer is attached with: the request's seven bytes,
 * then "key=value" pairs (BtAdS, BleAdS, UsSrN, LaNmA, WLanMac) joined by ',', then LF NUL. The
 * device itself takes ESC GS ) I as a frame with a four-byte length, so it never sees this one.
 */
package standin.link;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import standin.printer.StarPrinterDevice;

public final class StarLink implements Function<Consumer<byte[]>, Consumer<byte[]>> {
    private static final byte[] INFO_REQUEST = {0x1B, 0x1D, ')', 'I', 1, 0, '1'};

    private final StarPrinterDevice device;
    private final Map<String, String> addresses;

    public StarLink(StarPrinterDevice device, Map<String, String> addresses) {
        this.device = device;
        this.addresses = addresses;
    }

    @Override
    public Consumer<byte[]> apply(Consumer<byte[]> replies) {
        StarPrinterDevice.Connection connection = device.connect(replies, false);
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        return data -> {
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            for (byte b : data) {
                held.write(b);
                byte[] h = held.toByteArray();
                if (h[h.length - 1] != INFO_REQUEST[h.length - 1]) {
                    // The byte that broke the match may begin the next request.
                    boolean begins = h.length > 1 && b == INFO_REQUEST[0];
                    rest.write(h, 0, begins ? h.length - 1 : h.length);
                    held.reset();
                    if (begins) held.write(b);
                } else if (h.length == INFO_REQUEST.length) {
                    connection.accept(rest.toByteArray(), 0, rest.size());
                    rest.reset();
                    held.reset();
                    replies.accept(information());
                }
            }
            connection.accept(rest.toByteArray(), 0, rest.size());
        };
    }

    private byte[] information() {
        StringBuilder fields = new StringBuilder();
        addresses.forEach((key, value) -> fields.append(fields.length() > 0 ? "," : "").append(key).append('=').append(value));
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.writeBytes(INFO_REQUEST);
        answer.writeBytes(fields.toString().getBytes(StandardCharsets.US_ASCII));
        answer.writeBytes(new byte[] {'\n', 0});
        return answer.toByteArray();
    }
}
