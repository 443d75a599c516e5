/*
 * Identifies the model behind a USB accessory port. It takes the port's accessory, or looks one up
 * by the port identifier, then matches the accessory's model string as a product name and stores
 * the detection information and the emulation derived from it.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.UsbDirectRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbDiscovery

internal class UsbAccessoryPrinterSpec(override val port: UsbDirectRawPort, private val context: Context) : BasePrinterSpec(port) {

    override fun discover(timeoutMillSeconds: Int) {
        val usbAccessory = port.accessory ?: UsbDiscovery.findAccessory(port.identifier, context)
        // With no accessory there is no model to detect, so it logs at info level and throws
        // StarIO10NotFoundException.
        if (usbAccessory == null) {
            val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorText)
            Logger.newLogger(this).logInfo { exception.toString() }
            throw exception
        }
        this.detectionInformation = PrinterSpec.findByProductName(usbAccessory.model)
        this.emulation = detectionInformation.model.emulation
    }
}
