/*
 * Turns Bluetooth LE scan results into setting devices. startScan saves the caller's callback and
 * then runs the BLE scan with a private listener. For each BLE record, buildSettingDevice makes a
 * StarSettingDevice when the record has both a model name and an address. Only devices whose BLE
 * information reports the WLAN setting service reach the caller. The end of the scan is passed
 * straight to the saved callback.
 */
package com.starmicronics.stario10.internal.starsettingdevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.StarSettingDevice
import com.starmicronics.stario10.StarSettingDeviceDiscoveryManager
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.findByPeripheralName
import com.starmicronics.stario10.internal.printerspec.getEmulation
import com.starmicronics.stario10.internal.starbledevicediscoverymanager.BleDeviceDiscoverer
import com.starmicronics.stario10.internal.util.CancellationToken

internal class BleSettingDeviceDiscoveryManager(
    context: Context,
) : DeviceDiscoveryManagerBase(context) {
    private val bleDiscoverer = BleDeviceDiscoverer(context)

    private var scanCallback: StarSettingDeviceDiscoveryManager.Callback? = null

    override suspend fun startScan(
        callback: StarSettingDeviceDiscoveryManager.Callback,
        cancellationToken: CancellationToken
    ) {
        // The listener reads scanCallback on every event, so it must be set before runScan starts.
        // Events that arrive while it is still null are dropped.
        scanCallback = callback
        bleDiscoverer.runScan(bleCallback, cancellationToken)
    }

    override fun stopPlatformScan() {
        bleDiscoverer.checkBluetoothAvailable()
    }

    /**
     * Runs on whatever thread the discoverer reports on. It forwards events only through the
     * callback saved by the most recent startScan.
     */
    private val bleCallback = object : BleDeviceDiscoverer.DiscoveryListener2 {
        override fun onDeviceFound(bleInfo: BluetoothLEInformation) {
            // Only devices that offer the WLAN setting service are reported.
            buildSettingDevice(bleInfo)?.takeIf {
                it.information?.bluetoothLEInformation?.capWLanSettingService == true
            }?.let {
                scanCallback?.onSettingDeviceFound(it)
            }
        }

        override fun onDiscoveryFinished() {
            scanCallback?.onDiscoveryFinished()
        }
    }

    /**
     * Returns null when either the model name or the address is missing, so the listener's ?.
     * chain silently skips that record. Otherwise the model is looked up from the peripheral name,
     * and the emulation is derived from that model. The connection uses the BluetoothLE interface
     * with the record's address.
     */
    private fun buildSettingDevice(bleInfo: BluetoothLEInformation): StarSettingDevice? {
        val information = StarPrinterInformation().apply {
            bluetoothLEInformation = bleInfo
        }
        return (bleInfo.modelName to bleInfo.address)
            .let { (modelNameAlias, address) ->
                if (modelNameAlias != null && address != null) {
                    val modelDetectionInformation = PrinterProfile.findByPeripheralName(modelNameAlias)
                    information.modelDetectionInformation = modelDetectionInformation
                    information.model = modelDetectionInformation.model
                    information.emulation = information.model.getEmulation()
                    StarSettingDevice(information, StarConnectionSettings(InterfaceType.BluetoothLE, address, false), context)
                } else {
                    null
                }
            }
    }
}
