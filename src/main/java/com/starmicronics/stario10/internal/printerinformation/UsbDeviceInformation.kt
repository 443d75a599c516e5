package com.starmicronics.stario10.internal.printerinformation

import android.hardware.usb.UsbDevice

/**
 * The USB device (host mode) a printer was found as.
 */
internal class UsbDeviceInformation(private val usbDevice: UsbDevice?) {
    fun getUsbDevice(): UsbDevice? = usbDevice
}
