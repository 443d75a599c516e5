package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort

/**
 * A Bluetooth LE printer's model comes from the peripheral (model) name in its advertisement,
 * which the port keeps once it has found the printer.
 */
internal class BluetoothLePrinterSpec(override val port: BluetoothLeRawPort) : BasePrinterSpec(port) {

    override fun discover(timeoutMillSeconds: Int) {
        val modelName = port.printerInformation?.modelName
        if (modelName == null) {
            val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorText)
            Logger.newLogger(this).logInfo { exception.toString() }
            throw exception
        }
        this.detectionInformation = PrinterSpec.findByPeripheralName(modelName)
        this.emulation = detectionInformation.model.emulation
    }
}
