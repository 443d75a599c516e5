/*
 * Reports Bluetooth classic printers that are already bonded to the host, rather than scanning for
 * new ones. checkAvailability has to pass first. search then polls the bonded list until the
 * cancellation token is set, building a StarPrinter for each device and handing it to the
 * callback, which filters repeats. The companion's helpers pick bonded devices whose address
 * starts with one of a fixed set of prefixes and split them by LE or non-LE type. They are also
 * used to look up a device by identifier.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.BluetoothInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.findByBluetoothName
import com.starmicronics.stario10.internal.printerspec.getEmulation
import com.starmicronics.stario10.internal.util.AddressNormalizer
import com.starmicronics.stario10.internal.util.CancellationToken
import kotlinx.coroutines.delay

/**
 * Discovers bonded Bluetooth printers.
 */
class BluetoothDiscovery(
    context: Context,
) : StarDeviceDiscoveryManagerImpl(context) {

    override fun checkAvailability() {
        // One exception instance serves both failure cases: a missing or disabled adapter, and a
        // denied Bluetooth permission.
        val exc = StarIO10IllegalHostDeviceStateException(
            StarIO10ErrorMessage.BluetoothUnavailable.errorText,
            StarIO10ErrorCode.BluetoothUnavailable
        )
        BluetoothAdapter.getDefaultAdapter()?.takeIf { it.isEnabled }
            ?: run { Logger.newLogger(this).logInfo { Logger.formatError(exc) }; throw exc }

        // From Android 12 (API level S) onward, connecting needs BLUETOOTH_CONNECT, while older
        // versions check BLUETOOTH.
        val permission = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> android.Manifest.permission.BLUETOOTH_CONNECT
            else -> android.Manifest.permission.BLUETOOTH
        }
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
            Logger.newLogger(this).logInfo { Logger.formatError(exc) }
            throw exc
        }
    }

    override suspend fun search(
        callback: StarDeviceDiscoveryManager.Callback,
        cancellationToken: CancellationToken,
    ) {
        // Each pass reports every matching bonded device again, and one full pass always runs
        // before cancellation is checked. The 10 ms delay keeps the loop from spinning and gives
        // the coroutine a point at which to suspend.
        while (true) {
            findBondedDevices().forEach { device -> callback.onPrinterFound(buildPrinter(device)) }
            if (cancellationToken.isCancelled) break
            delay(10L)
        }
        callback.onDiscoveryFinished()
    }

    private fun buildPrinter(device: BluetoothDevice): StarPrinter {
        // The normalized address serves as both the connection identifier and the reported
        // bluetoothAddress, so later comparisons use the same form.
        val address = AddressNormalizer.normalize(device.address)
        val settings = StarConnectionSettings(InterfaceType.Bluetooth, address)
        val printerInfo = StarPrinterInformation()
        printerInfo.bluetoothInformation = BluetoothInformation(device)
        printerInfo.connectionIdentifier.bluetoothAddress = address
        val modelDetectionInformation = PrinterProfile.findByBluetoothName(device.name.orEmpty())
        printerInfo.modelDetectionInformation = modelDetectionInformation
        printerInfo.model = modelDetectionInformation.model
        printerInfo.emulation = printerInfo.model.getEmulation()
        return StarPrinter(printerInfo, settings, context)
    }

    companion object {
        // Address prefixes of supported devices.
        private val knownOuiPrefixes = listOf(
            "00:15:0E",
            "1C:B8:57",
            "00:12:F3",
            "8C:DE:52",
            "34:81:F4",
            "00:11:62",
        )

        fun isStarDevice(device: BluetoothDevice): Boolean {
            // The first eight characters cover three colon-separated octets, the same shape as
            // every entry in knownOuiPrefixes, and a null address never matches.
            val prefix = device.address?.substring(0, 8) ?: return false
            return prefix in knownOuiPrefixes
        }

        /**
         * Returns bonded supported devices matching [target] (defaults to [InterfaceType.Bluetooth]).
         */
        fun findBondedDevices(target: InterfaceType = InterfaceType.Bluetooth): List<BluetoothDevice> {
            val devices = mutableListOf<BluetoothDevice>()
            BluetoothAdapter.getDefaultAdapter().bondedDevices.forEach { device ->
                if (!isStarDevice(device)) return@forEach
                // Only pure LE devices count as BluetoothLE. Classic, dual-mode and unknown types
                // all count as Bluetooth, and any other target yields an empty list.
                val isBle = device.type == BluetoothDevice.DEVICE_TYPE_LE
                when (target) {
                    InterfaceType.Bluetooth -> if (!isBle) devices.add(device)
                    InterfaceType.BluetoothLE -> if (isBle) devices.add(device)
                    else -> {}
                }
            }
            return devices
        }

        fun findDeviceByIdentifier(identifier: String): BluetoothDevice? {
            val target = AddressNormalizer.normalize(identifier)
            return findBondedDevices().firstOrNull { device ->
                val deviceAddr  = AddressNormalizer.normalize(device.address)
                val deviceName  = device.name.orEmpty()
                // When the identifier is the first-found marker, the first bonded device matches.
                // Otherwise a device matches when its normalized address or its name equals the
                // normalized identifier.
                StarDeviceDiscoveryManagerImpl.isFirstFoundDevice(identifier = identifier) || target == deviceAddr || target == deviceName
            }
        }
    }
}
