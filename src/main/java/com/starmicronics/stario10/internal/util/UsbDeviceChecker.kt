package com.starmicronics.stario10.internal.util

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Whether the app may open a USB device: the user must have granted permission for it.
 */
internal class UsbDeviceChecker(private val context: Context) {
    fun isAccessible(device: UsbDevice): Boolean {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        return usbManager.hasPermission(device)
    }
}
