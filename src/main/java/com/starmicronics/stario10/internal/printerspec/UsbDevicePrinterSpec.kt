/*
 * Identifies the model behind a USB device port by taking the port's device, or locating it by
 * identifier, and matching its product name together with its product id.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.usb.UsbDeviceLocator

internal class UsbDevicePrinterSpec(override val port: UsbRawPort, private val context: Context) : BasePrinterSpec(port) {

    override fun discover(timeoutMillSeconds: Int) {
        val usbDevice = port.device ?: UsbDeviceLocator.find(port.identifier, context)
        // A device without a product name is treated like a missing device, because the name is
        // what gets matched; in either case it logs and throws a not-found error.
        if (usbDevice == null || usbDevice.productName == null) {
            val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorText)
            Logger.newLogger(this).logInfo { exception.toString() }
            throw exception
        }
        this.detectionInformation = PrinterSpec.findByProductName(usbDevice.productName, usbDevice.productId)
        this.emulation = detectionInformation.model.emulation
    }
}
