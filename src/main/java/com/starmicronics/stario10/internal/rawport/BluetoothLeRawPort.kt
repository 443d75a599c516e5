/*
 * Drives a printer over Bluetooth LE GATT, bound at construction to one of two services, each with
 * a write characteristic and a notify characteristic. Opening checks that Bluetooth is on (and,
 * below Android 12, that location is available), then finds the device once through
 * BleDeviceDiscoverer and caches its information. connect then builds a GattConnection, waits for
 * service discovery, checks the characteristics, enables notifications and stores the write
 * characteristic. Reads delegate to that connection, and writes are split into MTU-sized chunks.
 * Failures are turned into library exceptions, which are logged before being thrown.
 */
package com.starmicronics.stario10.internal.rawport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.starbledevicediscoverymanager.BleDeviceDiscoverer
import com.starmicronics.stario10.internal.util.AddressNormalizer
import com.starmicronics.stario10.internal.util.GattConnection
import com.starmicronics.stario10.internal.util.Stopwatch
import java.util.UUID

/**
 * The service argument is used only by init and is not stored. context is kept for system-service
 * lookups, discovery and GattConnection creation.
 */
abstract class BluetoothLeRawPort(
    service: BluetoothLeService,
    identifier: String,
    private val context: Context,
) : AbstractRawPort(identifier) {

    private lateinit var serviceUuid: UUID
    private lateinit var writeUuid: UUID
    private lateinit var notifyUuid: UUID

    /**
     * Filled by the first discover and reused afterwards. connect requires it, and identifiers
     * adds its normalized address.
     */
    internal var printerInformation: BluetoothLEInformation? = null
    /**
     * Created in connect once a device is found. disconnect checks isInitialized, and the read
     * hooks and writeInternal rely on connect having set it.
     */
    private lateinit var bluetoothGattControl: GattConnection
    private lateinit var writeCharacteristic: BluetoothGattCharacteristic
    /**
     * Any value other than these two write types is ignored and the previous mode is kept. For
     * example, setting WRITE_TYPE_SIGNED leaves the mode unchanged.
     */
    var writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        set(value) {
            if (value == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT || value == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                field = value
            }
        }

    /**
     * Copies one service's UUID triple into the lateinit fields, and connect looks up the GATT
     * service and characteristics by them.
     */
    init {
        when (service) {
            BluetoothLeService.PrintService -> {
                serviceUuid = PRINT_SERVICE_UUID
                writeUuid = PRINT_WRITE_CHAR_UUID
                notifyUuid = PRINT_NOTIFY_CHAR_UUID
            }

            BluetoothLeService.ATService -> {
                serviceUuid = AT_SERVICE_UUID
                writeUuid = AT_WRITE_CHAR_UUID
                notifyUuid = AT_NOTIFY_CHAR_UUID
            }
        }
    }

    private fun checkBluetoothAvailable() {
        // Built once and reused by both checks, so callers see the same BluetoothUnavailable error
        // for either cause.
        val exception = StarIO10IllegalHostDeviceStateException(
            StarIO10ErrorMessage.BluetoothUnavailable.errorText,
            StarIO10ErrorCode.BluetoothUnavailable
        )

        // Check that a Bluetooth adapter exists and is turned on
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // A missing adapter fails here, and so does any state other than STATE_ON, including
        // turning on or turning off.
        if (bluetoothAdapter == null || bluetoothAdapter.state != BluetoothAdapter.STATE_ON) {
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }

        // Below Android 12, also check that a location provider is enabled
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isLocationProviderGPSEnabled =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isLocationProviderNetWorkEnabled =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            // Either provider alone is enough; the check fails only when both are disabled.
            if (!isLocationProviderGPSEnabled && !isLocationProviderNetWorkEnabled) {
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }
                throw exception
            }
        }
    }

    override val interfaceType: InterfaceType
        get() = InterfaceType.BluetoothLE

    override fun readRange(range: Range<Int>): List<Byte> = bluetoothGattControl.pollBytesInRange(range)

    override fun discover(timeoutInMilliseconds: Int) {
        // Discovery runs only while nothing is cached, so reopening after close skips the search
        // and reuses the earlier result.
        if (printerInformation == null) {
            printerInformation = discoverPrinter(identifier, timeoutInMilliseconds)
        }
    }

    /**
     * Recomputed on each access. Before discovery it holds only the constructor identifier; after
     * discovery it also holds the normalized address, which lets isSameDevice match a port created
     * from a different identifier.
     */
    override val identifiers: List<String>
        get() {
            val identifiers = ArrayList<String>()
            identifiers.add(identifier)
            printerInformation?.apply {
                identifiers.add(AddressNormalizer.normalize(address))
            }
            return identifiers
        }

    override fun readChunk(size: Int): List<Byte> = bluetoothGattControl.dequeueBytes(size)

    override fun checkHostState() {
        checkBluetoothAvailable()
    }

    override fun readUpTo(size: Int): List<Byte> = bluetoothGattControl.removeBytes(size)

    // Nothing to tear down when no GATT connection was ever created (no adapter, or no device for
    // the address).
    override fun disconnect() {
        if (::bluetoothGattControl.isInitialized) bluetoothGattControl.disconnect()
    }

    private fun discoverPrinter(
        identifier: String,
        timeoutInMilliseconds: Int,
    ): BluetoothLEInformation = BleDeviceDiscoverer(context).findDevice(
        identifier,
        timeoutInMilliseconds
    )

    override fun writeInternal(
        data: List<Byte>,
        timeoutInMilliseconds: Int,
    ) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        try {
            val maximumTransmissionUnit: Int = bluetoothGattControl.mtu
            val chunks = arrayListOf<List<Byte>>()
            // Each chunk is at most mtu bytes. With an mtu of 20, 45 bytes go out as 20, 20 and 5,
            // and each write gets whatever budget is left at that moment.
            data.chunked(maximumTransmissionUnit).forEach {
                chunks.add(it)
            }
            for (chunkIndex in chunks.indices) {
                bluetoothGattControl.writeCharacteristic(
                    chunks[chunkIndex],
                    writeCharacteristic,
                    writeMode,
                    timeoutInMilliseconds - stopwatch.elapsed().toInt()
                )
                // This is tested after each chunk, so overrunning the budget stops the remaining
                // chunks. The throw is caught below like any other failure.
                if (stopwatch.elapsed().toInt() > timeoutInMilliseconds) {
                    throw StarIO10Exception("")
                }
            }
        } catch (e: Exception) {
            // Every failure, including a timeout, a GATT error or chunked rejecting a non-positive
            // mtu, is reported as the same WriteFailed exception, and the cause is not attached.
            val exception = StarIO10CommunicationException(
                StarIO10ErrorMessage.WriteFailed.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
    }

    override fun connect(
        timeoutInMilliseconds: Int,
    ) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        // Reading the field into a local lets the null check smart-cast. Calling connect without a
        // prior discover gives an unexpected-state error.
        val printerInformation = this.printerInformation
        if (printerInformation == null) {
            val exception = StarIO10UnknownException(
                StarIO10ErrorMessage.describeUnexpectedState()
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        // Set once the GATT connect returns, and the catch uses it to classify the failure.
        var connected = false
        // Held outside the try, so the error is logged and thrown once, after the catch.
        var exception: StarIO10Exception? = null
        try {
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            var bluetoothDevice: BluetoothDevice? = null
            bluetoothManager.adapter?.apply {
                // The cached address is normalized and then converted to the adapter's format.
                // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
                // reaches the catch as not found.
                val address = AddressNormalizer.toBluetoothAddress(
                    AddressNormalizer.normalize(printerInformation.address)
                )
                getRemoteDevice(address)?.let { device ->
                    bluetoothDevice = device
                }
            }
            // When there is no adapter or no device, control reaches the final throw. Because
            // connected is still false, the catch reports it as not found.
            bluetoothDevice?.let {
                bluetoothGattControl = GattConnection(it, context)
                bluetoothGattControl.connect(
                    timeoutInMilliseconds - stopwatch.elapsed().toInt()
                )
                connected = true
                bluetoothGattControl.waitForServiceDiscovery(
                    timeoutInMilliseconds - stopwatch.elapsed().toInt()
                )
                val services: List<BluetoothGattService>? = bluetoothGattControl.services
                // first throws NoSuchElementException when no service has serviceUuid, and since
                // connected is already true, that becomes OpenFailed. A null service list reaches
                // the throw after apply.
                services?.first { service -> service.uuid == serviceUuid }
                    ?.apply {
                        val writeNotifyCharacteristicUuids = listOf(
                            writeUuid,
                            notifyUuid
                        )
                        bluetoothGattControl.verifyCharacteristics(
                            writeNotifyCharacteristicUuids,
                            this
                        )

                        // Enable notifications on the notify characteristic
                        val notifyCharacteristic = getCharacteristic(notifyUuid)
                        val notifyCharacteristics = ArrayList<BluetoothGattCharacteristic>().apply {
                            add(notifyCharacteristic)
                        }
                        bluetoothGattControl.enableCharacteristicNotifications(
                            notifyCharacteristics,
                            it,
                            timeoutInMilliseconds - stopwatch.elapsed().toInt()
                        )
                        if (bluetoothGattControl.enabled) {
                            val otherNotifyCharacteristic = getCharacteristic(notifyUuid)
                            val otherNotifyCharacteristics =
                                ArrayList<BluetoothGattCharacteristic>().apply {
                                    add(otherNotifyCharacteristic)
                                }
                            bluetoothGattControl.enableCharacteristicNotifications(
                                otherNotifyCharacteristics,
                                it,
                                timeoutInMilliseconds - stopwatch.elapsed().toInt()
                            )
                        }

                        // The write characteristic is stored last, after every earlier step has
                        // succeeded. If it is missing, the open fails as OpenFailed.
                        writeCharacteristic = getCharacteristic(writeUuid) ?: throw Exception()
                    } ?: throw Exception()
            } ?: throw Exception()
        } catch (e: Exception) {
            // Runs on every failure and tears down the GattConnection if one has been created.
            disconnect()
            exception =
                if (connected) {
                    e as? StarIO10IllegalHostDeviceStateException
                        ?: StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)
                } else {
                    StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorText)
                }
        }
        exception?.let { thrownException ->
            Logger.newLogger(this).logInfo { Logger.formatError(thrownException) }
            throw thrownException
        }
    }

    /**
     * One UUID triple for each service. init copies one triple into the lateinit fields, and
     * connect looks them up on the device.
     */
    companion object {
        private val PRINT_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
        private val PRINT_WRITE_CHAR_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3")
        private val PRINT_NOTIFY_CHAR_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616")
        private val AT_SERVICE_UUID = UUID.fromString("01FF0100-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
        private val AT_WRITE_CHAR_UUID = UUID.fromString("01FF0101-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
        private val AT_NOTIFY_CHAR_UUID = UUID.fromString("01FF0102-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
    }
}
