/*
 * Stand-in for a Star USB printer, for runs under Robolectric, in both of USB's roles. At each
 * connection the session function is given the reply sink and returns what takes the bytes the
 * app sends.
 *
 * Host mode (the phone is the USB host): device() is the printer as UsbManager lists it (Star's
 * vendor ID 0x0519, a printer-class interface with a bulk OUT and a bulk IN endpoint). Claiming
 * the interface opens a session; queue() and requestWait() are the asynchronous requests of
 * UsbRequest and UsbDeviceConnection.requestWait: an OUT request completes at once with its bytes
 * taken by the printer, an IN request completes when the printer has something to say.
 *
 * Accessory mode (the printer is the host, the phone its accessory): accessory() is what
 * UsbManager lists, and serveAccessory(in, out) plays the printer's end of the accessory's two-way
 * descriptor: it takes what the app writes and sends back its replies.
 */
package standin.usb;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

public class UsbPrinterStandIn {
    public static final int STAR_VENDOR_ID = 0x0519;

    public final String productName;
    public final int productId;
    public final String serialNumber;
    private final Function<Consumer<byte[]>, Consumer<byte[]>> session;
    private Consumer<byte[]> written = data -> { };
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private final ArrayDeque<UsbRequest> completed = new ArrayDeque<>();
    private UsbRequest inRequest;
    private ByteBuffer inBuffer;

    public UsbPrinterStandIn(String productName, int productId, String serialNumber,
            Function<Consumer<byte[]>, Consumer<byte[]>> session) {
        this.productName = productName;
        this.productId = productId;
        this.serialNumber = serialNumber;
        this.session = session;
    }

    /** The printer as the USB host sees it, under the given device name. */
    public UsbDevice device(String deviceName) {
        UsbInterface printer = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {printer});
        return new UsbDevice.Builder(deviceName, STAR_VENDOR_ID, productId, 0, 0, 0, "Star Micronics",
                productName, "1.00", new UsbConfiguration[] {configuration}, serialNumber,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
    }

    /** The host has claimed the printer interface: a new session. */
    public synchronized void open() {
        toHost.reset();
        completed.clear();
        inRequest = null;
        written = session.apply(this::reply);
    }

    private synchronized void reply(byte[] data) {
        toHost.writeBytes(data);
    }

    public synchronized boolean queue(UsbRequest request, UsbEndpoint endpoint, ByteBuffer buffer) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            written.accept(data);
            completed.add(request);
        } else {
            if (inRequest != null) {
                throw new IllegalStateException("request already queued");
            }
            inRequest = request;
            inBuffer = buffer;
        }
        return true;
    }

    public synchronized boolean cancel(UsbRequest request) {
        if (request == inRequest) {
            inRequest = null;
        }
        completed.remove(request);
        return true;
    }

    /** The next completed request; a negative timeout waits without end. */
    public UsbRequest requestWait(long timeout) throws TimeoutException {
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            synchronized (this) {
                if (!completed.isEmpty()) {
                    return completed.poll();
                }
                if (inRequest != null && toHost.size() > 0) {
                    byte[] pending = toHost.toByteArray();
                    int count = Math.min(pending.length, inBuffer.remaining());
                    inBuffer.put(pending, 0, count);
                    toHost.reset();
                    toHost.write(pending, count, pending.length - count);
                    UsbRequest done = inRequest;
                    inRequest = null;
                    return done;
                }
            }
            if (0 <= timeout && deadline < System.currentTimeMillis()) {
                throw new TimeoutException();
            }
            pause();
        }
    }

    /** The printer as the phone's accessory sees it. */
    public UsbAccessory accessory() {
        return new UsbAccessory("Star Micronics", productName, productName, "1.00", null, serialNumber);
    }

    /** Serves one open of the accessory, on a thread of its own, until the app's end is closed. */
    public void serveAccessory(InputStream in, OutputStream out) {
        Consumer<byte[]> accessoryWritten = session.apply(reply -> {
            try {
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                // The app has closed the accessory
            }
        });
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try (in; out) {
                int n;
                while ((n = in.read(buffer)) > 0) accessoryWritten.accept(Arrays.copyOf(buffer, n));
            } catch (IOException e) {
                // The app has closed the accessory
            }
        }, "USB accessory " + productName);
        thread.setDaemon(true);
        thread.start();
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
