/*
 * Stand-in glue: the Star printer stand-in (StarPrinterDevice) as the session of a Bluetooth, BLE
 * or USB link stand-in, one device connection per link connection, with the interface addresses
 * that the printer's information request reports (StarServices.setAddresses).
 */
package standin.link;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import standin.printer.StarPrinterDevice;

public final class StarLink implements Function<Consumer<byte[]>, Consumer<byte[]>> {
    private final StarPrinterDevice device;

    public StarLink(StarPrinterDevice device, Map<String, String> addresses) {
        this.device = device;
        device.services().setAddresses(addresses);
    }

    @Override
    public Consumer<byte[]> apply(Consumer<byte[]> replies) {
        StarPrinterDevice.Connection connection = device.connect(replies, false);
        return data -> connection.accept(data, 0, data.length);
    }
}
