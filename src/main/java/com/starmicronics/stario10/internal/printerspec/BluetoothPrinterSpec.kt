package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscovery

/**
 * A Bluetooth printer's model comes from the name of its bonded device.
 */
internal class BluetoothPrinterSpec(override val port: BluetoothRawPort) : BasePrinterSpec(port) {

    override fun discover(timeoutMillSeconds: Int) {
        val device = BluetoothDiscovery.findDeviceByIdentifier(port.identifier)
        if (device == null) {
            val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorText)
            Logger.newLogger(this).logInfo { exception.toString() }
            throw exception
        }
        // A device without a name is matched as an empty string, as discovery does.
        this.detectionInformation = PrinterSpec.findByBluetoothName(device.name.orEmpty())
        this.emulation = detectionInformation.model.emulation
    }
}
