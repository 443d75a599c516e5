package com.starmicronics.stario10.internal.printerinformation

import android.hardware.usb.UsbAccessory

/**
 * The USB accessory a printer was found as.
 */
internal class UsbAccessoryInformation(private val usbAccessory: UsbAccessory?) {
    fun getUsbAccessory(): UsbAccessory? = usbAccessory
}
