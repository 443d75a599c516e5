package com.starmicronics.stario10

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.ParcelFileDescriptor
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import java.util.function.Function
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import standin.ble.BlePeripheralStandIn
import standin.printer.PrinterStandIn.State
import standin.printer.StarPrinterDevice
import standin.bluetooth.RfcommStandIn
import standin.usb.UsbPrinterStandIn

/**
 * Test helper: attaches the Bluetooth, BLE and USB stand-ins (stubs/standin) to Robolectric's
 * shadows, which play the phone's hardware. Robolectric 4.18.1 gives no hook on the RFCOMM socket
 * the app creates (createInsecureRfcommSocketToServiceRecord is not shadowed) and no working
 * asynchronous USB request (its UsbRequest shadow neither sends a queued OUT buffer nor tells the
 * requests apart in requestWait), so the shadows below hand those to the stand-ins; a test
 * that uses them names them in @Config(shadows = ...).
 */
object StarHardware {
    /**
     * Opens the printer (its model detected), prints a command and raw data, reads the status,
     * puts the device in state and reads that state back, then closes.
     */
    fun openPrintReadTheStatusAndClose(
        printer: StarPrinter, device: StarPrinterDevice, model: StarPrinterModel, state: State,
        inState: (StarPrinterStatus) -> Boolean,
    ) {
        runBlocking {
            printer.openAsync().await()
            assertEquals(model, printer.information?.model)
            printer.printAsync("""[{"text": "Bord 7\n"}]""").await()
            printer.printRawDataAsync("Raw line\n".toByteArray().toList()).await()
            assertFalse(printer.getStatusAsync().await().hasError)
            device.setState(state)
            assertTrue(inState(printer.getStatusAsync().await()))
            printer.closeAsync().await()
        }
        assertEquals(listOf("Bord 7", "Raw line"), device.lines())
    }

    private val rfcomm = ConcurrentHashMap<String, RfcommStandIn>()
    private val refusedConnects = ConcurrentHashMap<String, AtomicInteger>()
    private val usb = ConcurrentHashMap<String, UsbPrinterStandIn>()
    @Volatile private var accessoryPrinter: UsbPrinterStandIn? = null
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val usbManager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** The printers a discovery of 300 ms reports. */
    fun discover(interfaceType: InterfaceType): List<StarPrinter> {
        val found = CopyOnWriteArrayList<StarPrinter>()
        val finished = CountDownLatch(1)
        StarDeviceDiscoveryManagerFactory.create(interfaceType, context).apply {
            discoveryTime = 300
            callback = object : StarDeviceDiscoveryManager.Callback {
                override fun onPrinterFound(printer: StarPrinter) { found += printer }
                override fun onDiscoveryFinished() = finished.countDown()
            }
            startDiscovery()
        }
        finished.await(5, TimeUnit.SECONDS)
        return found
    }

    private fun bluetoothDevice(address: String, name: String, type: Int, bonded: Boolean): BluetoothDevice {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).apply { setName(name); setType(type); setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE) }
        if (bonded) shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        return device
    }

    /** The printer refuses the first refusedConnects connections, as a busy printer does. */
    fun attach(printer: RfcommStandIn, refusedConnects: Int = 0) {
        rfcomm[printer.address] = printer
        this.refusedConnects[printer.address] = AtomicInteger(refusedConnects)
        bluetoothDevice(printer.address, printer.name, BluetoothDevice.DEVICE_TYPE_CLASSIC, true)
    }

    /**
     * A BLE printer on the print service, advertised as a Star printer of the model given; a write
     * for which acknowledges() is false is neither taken nor acknowledged.
     */
    fun blePrinter(address: String, model: String, paired: Boolean, session: Function<Consumer<ByteArray>, Consumer<ByteArray>>,
                   manufacturerData: ByteArray = BlePeripheralStandIn.starManufacturerData(true, false, 0, model),
                   acknowledges: () -> Boolean = { true }) =
        object : BlePeripheralStandIn(
            address, "$model-${address.takeLast(2)}", paired, UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
            UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"), UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"),
            manufacturerData, session
        ) {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                if (acknowledges()) super.onCharacteristicWrite(gatt, characteristic, status)
            }
        }.also { attach(it) }

    /** Bonded when paired; it advertises to the scans that start from now on. */
    fun attach(peripheral: BlePeripheralStandIn) {
        val device = bluetoothDevice(peripheral.address, peripheral.name, BluetoothDevice.DEVICE_TYPE_LE, peripheral.paired)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).apply {
                setGattCallback(peripheral.connect(gatt, gattCallback))
                addDiscoverableService(peripheral.service)
                notifyConnection(peripheral.address)
            }
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(peripheral.advertisement(-50))
    }

    fun attach(printer: UsbPrinterStandIn, deviceName: String, permitted: Boolean): UsbDevice {
        usb[deviceName] = printer
        return printer.device(deviceName).also { shadowOf(usbManager).addOrUpdateUsbDevice(it, permitted) }
    }

    /** The printer is the accessory's other end each time the app opens it (UsbManagerShadow). */
    fun attachAccessory(printer: UsbPrinterStandIn, permitted: Boolean) {
        val accessory = printer.accessory()
        accessoryPrinter = printer
        shadowOf(usbManager).setAttachedUsbAccessory(accessory)
        if (permitted) shadowOf(usbManager).grantPermission(accessory)
    }

    /**
     * Robolectric opens a plain file for an accessory, whose one offset the app's reads and writes
     * share, so a reply can be overwritten; here the descriptor carries one end of a Unix socket
     * pair instead, and the printer serves the other.
     */
    @Implements(UsbManager::class)
    class UsbManagerShadow : ShadowUsbManager() {
        @Implementation
        override fun openAccessory(accessory: UsbAccessory): ParcelFileDescriptor {
            val address = UnixDomainSocketAddress.of(Files.createTempDirectory("usb-accessory").resolve("socket"))
            val (app, printerEnd) = ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
                server.bind(address)
                SocketChannel.open(address) to server.accept()
            }
            Files.delete(address.path)
            Files.delete(address.path.parent)
            accessoryPrinter!!.serveAccessory(Channels.newInputStream(printerEnd), Channels.newOutputStream(printerEnd))
            val descriptor = super.openAccessory(accessory)
            val file = ReflectionHelpers.getField<RandomAccessFile>(Shadow.extract(descriptor), "file")
            FileInputStream(file.fd).close()
            ReflectionHelpers.setField(file, "fd", ReflectionHelpers.callInstanceMethod<FileDescriptor>(app, "getFD"))
            return descriptor
        }
    }

    @Implements(BluetoothDevice::class)
    class RfcommShadow : ShadowBluetoothDevice() {
        @RealObject private lateinit var device: BluetoothDevice

        @Implementation
        protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
            val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
            // A pipe wakes its reader only on flush; an RFCOMM link delivers each write at once.
            val sink = PipedInputStream()
            shadowOf(socket).setOutputStream(object : PipedOutputStream(sink) {
                override fun write(b: ByteArray, off: Int, len: Int) = super.write(b, off, len).also { flush() }
            })
            rfcomm[device.address]?.serve(sink, shadowOf(socket).inputStreamFeeder)
            // A refused connection: Robolectric's socket fails its connect once it is closed.
            if ((refusedConnects[device.address]?.getAndDecrement() ?: 0) > 0) socket.close()
            return socket
        }
    }

    private fun printerOf(connection: UsbDeviceConnection?) =
        usb.getValue(ReflectionHelpers.getField<UsbDevice>(connection, "mDevice").deviceName)

    @Implements(UsbRequest::class)
    class UsbRequestShadow {
        @RealObject private lateinit var request: UsbRequest
        private var connection: UsbDeviceConnection? = null
        private var endpoint: UsbEndpoint? = null

        @Implementation
        protected fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean {
            this.connection = connection
            this.endpoint = endpoint
            return true
        }

        @Implementation
        protected fun queue(buffer: ByteBuffer): Boolean = printerOf(connection).queue(request, endpoint, buffer)

        @Implementation
        protected fun cancel(): Boolean = printerOf(connection).cancel(request)

        @Implementation
        protected fun close() {}
    }

    @Implements(UsbDeviceConnection::class)
    class UsbConnectionShadow : ShadowUsbDeviceConnection() {
        @RealObject private lateinit var connection: UsbDeviceConnection

        @Implementation
        override fun claimInterface(intf: android.hardware.usb.UsbInterface, force: Boolean): Boolean =
            super.claimInterface(intf, force).also { printerOf(connection).open() }

        @Implementation
        override fun requestWait(timeout: Long): UsbRequest = printerOf(connection).requestWait(timeout)

        @Implementation
        override fun requestWait(): UsbRequest = printerOf(connection).requestWait(-1)
    }
}
