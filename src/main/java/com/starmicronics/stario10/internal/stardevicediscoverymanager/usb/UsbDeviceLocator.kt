package com.starmicronics.stario10.internal.stardevicediscoverymanager.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.starmicronics.stario10.internal.extension.UsbDeviceNames
import com.starmicronics.stario10.internal.stardevicediscoverymanager.StarDeviceDiscoveryManagerImpl

/**
 * Finds the attached Star USB printer (vendor ID 0x0519) that an identifier names: its serial
 * number, its device name or its port numbers (the names UsbRawPort lists as identifiers), or the
 * first one for "FirstFoundDevice__DefinedByStar".
 */
internal object UsbDeviceLocator {
    private const val STAR_VENDOR_ID = 0x0519

    fun find(identifier: String, context: Context): UsbDevice? {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
        return usbManager.deviceList.values.filter { it.vendorId == STAR_VENDOR_ID }.firstOrNull { device ->
            // Reading the serial number may need the user's permission; without it the other
            // names can still match.
            val serial = runCatching { device.serialNumber }.getOrNull()
            StarDeviceDiscoveryManagerImpl.isFirstFoundDevice(identifier) || identifier == serial ||
                identifier == device.deviceName || identifier == UsbDeviceNames.portNumbers(device)
        }
    }
}
