package com.starmicronics.stario10.internal.extension

import android.hardware.usb.UsbDevice

/**
 * Names under which a USB device can be told apart besides its device name.
 */
internal object UsbDeviceNames {
    private const val DEVICE_ROOT = "/dev/bus/usb/"

    /**
     * The bus and device numbers of the device's node, "001/005" for "/dev/bus/usb/001/005"; null
     * for a name of another form.
     */
    fun portNumbers(device: UsbDevice): String? =
        device.deviceName?.takeIf { it.startsWith(DEVICE_ROOT) }?.removePrefix(DEVICE_ROOT)?.takeIf { it.isNotEmpty() }
}
