/*
 * Stand-in for a Bluetooth printer's serial port (RFCOMM, the Serial Port Profile), for runs under
 * Robolectric, whose BluetoothSocket shadow gives each connection a pair of pipes: serve() reads
 * what the app writes to the socket and writes the replies to the app's side. At each connection
 * the session function is given the reply sink and returns what takes the bytes the app writes.
 * The Robolectric side bonds the device (address, name) and hands each RFCOMM socket the app
 * opens to serve().
 */
package standin.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

public class RfcommStandIn {
    public final String address;
    public final String name;
    private final Function<Consumer<byte[]>, Consumer<byte[]>> session;

    public RfcommStandIn(String address, String name, Function<Consumer<byte[]>, Consumer<byte[]>> session) {
        this.address = address;
        this.name = name;
        this.session = session;
    }

    /** Serves one connection, on a thread of its own, until the app closes its end. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        Consumer<byte[]> written = session.apply(reply -> {
            try {
                toApp.write(reply);
                toApp.flush();
            } catch (IOException e) {
                // The app has closed the connection
            }
        });
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = fromApp.read(buffer)) >= 0; ) {
                    written.accept(Arrays.copyOf(buffer, n));
                }
            } catch (IOException e) {
                // The app has closed the connection
            }
        }, "RFCOMM " + address);
        thread.setDaemon(true);
        thread.start();
    }
}
