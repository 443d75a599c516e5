package com.starmicronics.stario10.internal.starbledevicediscoverymanager

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscovery
import com.starmicronics.stario10.internal.util.AddressNormalizer
import com.starmicronics.stario10.internal.util.CancellationToken
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BleDeviceDiscoverer(val context: Context) {
    @Volatile
    private var scanFinished: Boolean = false
    private var listener: DiscoveryListener2? = null

    private var scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)

            scanFinished = true
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            // An RSSI of 127 means the value is unavailable.
            if (result.rssi == 127) {
                return
            }

            if (!isStarManufacturer(result)) {
                return
            }

            val info = buildDeviceInfo(result)
            if (info != null) {
                listener?.onDeviceFound(info)
            }
        }
    }

    private fun isStarManufacturer(result: ScanResult): Boolean {
        val manufacturerData = result.scanRecord?.bytes ?: return false

        val endIndex = manufacturerData.indexOf(ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA.toByte())
        if (endIndex == -1) {
            return false
        }

        if (manufacturerData.size < endIndex + 3) {
            return false
        }

        // The two bytes following the 0xFF field must be 0xB0 0x01.
        val identifier = manufacturerData.toList().subList(endIndex + 1, endIndex + 3)
        return identifier[0] == 0xB0.toByte() && identifier[1] == 0x01.toByte()
    }

    fun checkBluetoothAvailable() {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        val bluetoothUnavailableException = StarIO10IllegalHostDeviceStateException(
            StarIO10ErrorMessage.BluetoothUnavailable.errorText,
            StarIO10ErrorCode.BluetoothUnavailable
        )

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Logger.newLogger(this).logInfo { Logger.formatError(bluetoothUnavailableException) }
            throw bluetoothUnavailableException
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                Logger.newLogger(this).logInfo { Logger.formatError(bluetoothUnavailableException) }
                throw bluetoothUnavailableException
            }
        } else {
            if (
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_DENIED ||
                context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
            ) {
                Logger.newLogger(this).logInfo { Logger.formatError(bluetoothUnavailableException) }
                throw bluetoothUnavailableException
            }

            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!gpsEnabled && !netEnabled) {
                Logger.newLogger(this).logInfo { Logger.formatError(bluetoothUnavailableException) }
                throw bluetoothUnavailableException
            }
        }
    }

    suspend fun runScan(callback: DiscoveryListener2, cancellationToken: CancellationToken) {
        scanFinished = false
        this.listener = callback

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        bluetoothAdapter.bluetoothLeScanner.startScan(null, scanSettings, scanCallback)

        while (true) {
            if (cancellationToken.isCancelled) {
                try {
                    bluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
                } catch (e: Exception) { }
                break
            }

            if (scanFinished) {
                break
            }

            delay(10)
        }

        listener?.onDiscoveryFinished()
    }

    internal interface DiscoveryListener2 {
        fun onDeviceFound(bleInfo: BluetoothLEInformation)
        fun onDiscoveryFinished()
    }

    private fun buildDeviceInfo(result: ScanResult): BluetoothLEInformation? {
        val manufacturerData = result.scanRecord?.bytes

        val endIndex = manufacturerData?.indexOf(ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA.toByte()) ?: (-1)
        if (endIndex == -1) {
            return null
        }

        val identifier = manufacturerData?.toList()?.subList(endIndex + 1, endIndex + 3)

        val data = result.scanRecord?.manufacturerSpecificData?.valueAt(0)?.toList()

        val bytes = mutableListOf<Byte>()
        bytes.addAll(identifier!!)
        if (data != null) {
            bytes.addAll(data)
        }

        val parser = CommandParser()
        if (parser.parse(bytes, bytes.size).state != ParseState.Success) {
            return null
        }

        val address = AddressNormalizer.normalize(result.device.address)

        return BluetoothLEInformation(
            result.rssi,
            result.device.name,
            parser.modelName(),
            address,
            parser.capPrintService(),
            parser.capWLanSettingService(),
            parser.wLanSettingServiceStatus()
        )
    }

    fun findDevice(identifier: String, timeout: Int): BluetoothLEInformation {
        val normalizedIdentifier = AddressNormalizer.normalize(identifier)

        checkBluetoothAvailable()

        val bluetoothDevices = BluetoothDiscovery.findBondedDevices(InterfaceType.BluetoothLE)
        val cachedInfo = BleDeviceCache.findByAddress(normalizedIdentifier, context)
        if (cachedInfo != null) {
            for (device in bluetoothDevices) {
                if (AddressNormalizer.normalize(device.address) == cachedInfo.address) {
                    return cachedInfo
                }
            }
        }

        // Set on the scan's thread and polled here: the flag is atomic, and the device is stored
        // before the scan is cancelled and the flag set, so a finished scan shows a found device.
        val finished = AtomicBoolean(false)
        var foundDevice: BluetoothLEInformation? = null

        val cancellationToken = CancellationToken()
        cancellationToken.cancelAfter(timeout)

        val job = SupervisorJob()
        val coroutineScope = CoroutineScope(Dispatchers.Default + job)

        coroutineScope.launch {
            runScan(object : DiscoveryListener2 {
                override fun onDeviceFound(bleInfo: BluetoothLEInformation) {
                    if (finished.get()) {
                        return
                    }

                    if (normalizedIdentifier != "FirstFoundDevice__DefinedByStar") {
                        if (bleInfo.address?.compareTo(normalizedIdentifier) != 0) {
                            return
                        }
                    }

                    foundDevice = bleInfo
                    cancellationToken.cancel()
                    finished.set(true)
                }

                override fun onDiscoveryFinished() {
                    finished.set(true)
                }
            }, cancellationToken)
        }

        while (true) {
            if (finished.get()) {
                break
            }

            Thread.sleep(10)
        }

        foundDevice?.let {
            BleDeviceCache.upsert(it, context)

            return it
        }

        val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorText)
        Logger.newLogger(this).logInfo { Logger.formatError(exception) }
        throw exception
    }
}
