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
 * UsbManager lists, and serveAccessory(file) plays the printer's end of the file that Robolectric's
 * UsbManager shadow opens for the accessory, in place of the accessory's two-way descriptor: it
 * takes what the app writes there and appends its replies, which the app's reads then reach. The
 * file is emptied when served, so each attachment serves one open of the accessory.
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
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;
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

    /**
     * Serves the accessory file, on a thread of its own, until the file is gone. The replies are
     * appended at its end; what lies between them is what the app has written.
     */
    public void serveAccessory(File file) throws IOException {
        try (RandomAccessFile empty = new RandomAccessFile(file, "rw")) {
            empty.setLength(0);
        }
        TreeMap<Long, Long> replies = new TreeMap<>();
        Consumer<byte[]> accessoryWritten = session.apply(reply -> {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                long start = out.length();
                out.seek(start);
                out.write(reply);
                synchronized (replies) {
                    replies.put(start, start + reply.length);
                }
            } catch (IOException e) {
                // The file is gone
            }
        });
        Thread thread = new Thread(() -> {
            long consumed = 0;
            while (file.exists()) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    long length = in.length();
                    Map.Entry<Long, Long> reply;
                    synchronized (replies) {
                        reply = replies.ceilingEntry(consumed);
                    }
                    if (reply != null && reply.getKey() == consumed) {
                        consumed = reply.getValue();
                        continue;
                    }
                    long end = reply != null ? Math.min(length, reply.getKey()) : length;
                    if (consumed < end) {
                        byte[] data = new byte[(int) (end - consumed)];
                        in.seek(consumed);
                        in.readFully(data);
                        consumed = end;
                        accessoryWritten.accept(data);
                        continue;
                    }
                } catch (IOException e) {
                    return;
                }
                pause();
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
