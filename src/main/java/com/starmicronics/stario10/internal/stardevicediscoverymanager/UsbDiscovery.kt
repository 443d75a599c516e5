package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager

/**
 * Finds the attached USB accessory that an identifier names: its serial number or its model (the
 * port name StarPrinterInformation reports for an accessory), or the first one for
 * "FirstFoundDevice__DefinedByStar".
 */
internal object UsbDiscovery {
    fun findAccessory(identifier: String, context: Context): UsbAccessory? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
        return usbManager.accessoryList?.firstOrNull { accessory ->
            // Reading the serial number may need the user's permission; without it only the
            // model can match.
            val serial = runCatching { accessory.serial }.getOrNull()
            StarDeviceDiscoveryManagerImpl.isFirstFoundDevice(identifier) || identifier == serial || identifier == accessory.model
        }
    }
}
