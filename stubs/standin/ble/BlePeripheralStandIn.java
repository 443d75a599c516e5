/*
 * Stand-in for a BLE peripheral (a printer's print service, a setting device's AT service), for
 * runs under Robolectric, whose BluetoothGatt shadow plays the phone's GATT client. The peripheral
 * offers one GATT service with a write and a notify characteristic (the notify one with its CCCD,
 * 0x2902). At each connection the session function is given the notification sink and returns
 * what takes the bytes the app writes: what is put in that sink (or given to send()) comes
 * back as notifications, in pieces of the negotiated MTU less 3. It
 * advertises a complete local name and manufacturer-specific data (company ID first, little
 * endian). An unpaired peripheral refuses to have its notifications enabled, with the ATT error
 * 0x89, as a printer that wants an authenticated link does.
 *
 * The Robolectric side attaches it: the shadow BluetoothGatt's callback becomes this object, which
 * passes every callback on to the app's (connect), and advertisement() is the scan result the
 * shadow scanner reports.
 */
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

public class BlePeripheralStandIn extends BluetoothGattCallback {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The status a peripheral answers when the link is not authenticated (GATT_AUTH_FAIL). */
    public static final int AUTH_FAIL = 0x89;

    public final String address;
    public final String name;
    public final BluetoothGattService service;
    public volatile boolean paired;
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final byte[] manufacturerData;
    private final Function<Consumer<byte[]>, Consumer<byte[]>> session;
    private volatile Consumer<byte[]> written;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback central;
    private volatile int payload = 20;

    public BlePeripheralStandIn(String address, String name, boolean paired, UUID service, UUID write,
            UUID notify, byte[] manufacturerData, Function<Consumer<byte[]>, Consumer<byte[]>> session) {
        this.address = address;
        this.name = name;
        this.paired = paired;
        this.manufacturerData = manufacturerData;
        this.session = session;
        this.service = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeCharacteristic = new BluetoothGattCharacteristic(write,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(notify,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        this.service.addCharacteristic(writeCharacteristic);
        this.service.addCharacteristic(notifyCharacteristic);
    }

    /** A new connection from the app: returns the callback the GATT client is to call instead. */
    public BluetoothGattCallback connect(BluetoothGatt gatt, BluetoothGattCallback central) {
        this.gatt = gatt;
        this.central = central;
        written = session.apply(this::send);
        return this;
    }

    /** Sends bytes to the app as notifications of the notify characteristic. */
    public void send(byte[] data) {
        BluetoothGatt gatt = this.gatt;
        for (int offset = 0; gatt != null && offset < data.length; offset += payload) {
            byte[] piece = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + payload));
            central.onCharacteristicChanged(gatt, notifyCharacteristic, piece);
        }
    }

    /** The advertisement: flags, the complete local name and the manufacturer-specific data. */
    public ScanResult advertisement(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06});
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.writeBytes(nameBytes);
        record.write(manufacturerData.length + 1);
        record.write(0xFF);
        record.writeBytes(manufacturerData);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.toByteArray()), rssi, System.nanoTime());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        central.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        payload = mtu - 3;
        central.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        central.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        central.onDescriptorWrite(gatt, descriptor, paired ? status : AUTH_FAIL);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        central.onCharacteristicWrite(gatt, characteristic, status);
        written.accept(data);
    }

    /**
     * A Star device's manufacturer data, as the SDK's CommandParser reads it: the company ID
     * 0xB0 0x01, a capability byte (bit 0 print service, bit 1 WLAN setting service), the WLAN
     * setting service status byte, then the model name.
     */
    public static byte[] starManufacturerData(boolean printService, boolean wlanSettingService, int wlanStatus, String model) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(new byte[] {(byte) 0xB0, 0x01, (byte) ((printService ? 1 : 0) | (wlanSettingService ? 2 : 0)), (byte) wlanStatus});
        data.writeBytes(model.getBytes(StandardCharsets.US_ASCII));
        return data.toByteArray();
    }
}
