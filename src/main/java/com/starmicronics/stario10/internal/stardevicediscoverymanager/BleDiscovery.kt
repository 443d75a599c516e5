/*
 * Finds Bluetooth LE printers by running a scan through BleDeviceDiscoverer and turning each
 * scanned device into a StarPrinter. Each device the scan finds is built by createPrinter and
 * passed to the callback only when its LE information reports the print service capability. The
 * end of the scan is passed straight through. The base class supplies the context and handles
 * duplicate filtering and the user notifications.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.findByPeripheralName
import com.starmicronics.stario10.internal.printerspec.getEmulation
import com.starmicronics.stario10.internal.starbledevicediscoverymanager.BleDeviceDiscoverer
import com.starmicronics.stario10.internal.util.CancellationToken

class BleDiscovery(
    context: Context,
) : StarDeviceDiscoveryManagerImpl(context)  {
    private val bleDiscoverer = BleDeviceDiscoverer(context)

    /**
     * Availability is decided entirely by the discoverer, and any exception it throws comes out of
     * the base class's prepare step.
     */
    override fun checkAvailability() {
        bleDiscoverer.checkBluetoothAvailable()
    }

    override suspend fun search(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken) {
        bleDiscoverer.runScan(
            object : BleDeviceDiscoverer.DiscoveryListener2 {
                override fun onDeviceFound(bleInfo: BluetoothLEInformation) {
                    val printer = createPrinter(bleInfo)
                    // Devices that could not be built, or whose capPrintService flag is false or
                    // null, are dropped without notice.
                    if (printer != null
                        && printer.information?.bluetoothLEInformation?.capPrintService == true
                    ) {
                        callback.onPrinterFound(printer = printer)
                    }
                }
                override fun onDiscoveryFinished() = callback.onDiscoveryFinished()
            },
            cancellationToken = cancellationToken
        )
    }

    private fun createPrinter(bleInfo: BluetoothLEInformation): StarPrinter? {
        // A scan result lacking either the peripheral name or the address yields null, since the
        // model lookup needs the name and the connection settings need the address.
        val peripheralName = bleInfo.modelName ?: return null
        val identifier = bleInfo.address ?: return null
        val modelDetectionInformation = PrinterProfile.findByPeripheralName(peripheralName)
        val information = StarPrinterInformation().apply {
            this.bluetoothLEInformation = bleInfo
            this.modelDetectionInformation = modelDetectionInformation
            this.model = modelDetectionInformation.model
            this.emulation = this.model.getEmulation()
        }
        val connectionSettings = StarConnectionSettings(
            interfaceType = InterfaceType.BluetoothLE,
            identifier = identifier
        )
        return StarPrinter(information, connectionSettings, context)
    }
}
