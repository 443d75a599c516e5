/*
 * Turns a comma-separated list of interface tokens into boolean flags. Tokens must match exactly
 * and case-sensitively, with no trimming, so " USB-B" is ignored. Unknown tokens are ignored.
 */
package com.starmicronics.stario10.internal.commandparser

data class MountedInterfaces(
    var hasUsbB: Boolean = false,
    var hasUsbA_mfi: Boolean = false,
    var hasUsbA_aoa: Boolean = false,
    var hasUsbC: Boolean = false,
    var hasUsbC_mfi: Boolean = false,
    var hasUsbC_aoa: Boolean = false,
    var hasUsbC_cdc: Boolean = false,
    var hasBluetooth: Boolean = false,
    var hasBluetoothNoMfi: Boolean = false,
    var hasBle: Boolean = false,
    var hasEthernet: Boolean = false,
    var hasWirelessLan: Boolean = false,
) {
    constructor(interfaceString: String): this(
        hasUsbB = false,
        hasUsbA_mfi = false,
        hasUsbA_aoa = false,
        hasUsbC = false,
        hasUsbC_mfi = false,
        hasUsbC_aoa = false,
        hasUsbC_cdc = false,
        hasBluetooth = false,
        hasBluetoothNoMfi = false,
        hasBle = false,
        hasEthernet = false,
        hasWirelessLan = false,
    ) {
        interfaceString.split(",").forEach {
            when (it) {
                "USB-B" -> hasUsbB = true
                "USB-A" -> hasUsbA_mfi = true
                "USB-A-AOA" -> hasUsbA_aoa = true
                "USB-C" -> hasUsbC = true
                "USB-C-I" -> hasUsbC_mfi = true
                "USB-C-AOA" -> hasUsbC_aoa = true
                "USB-C-CDC" -> hasUsbC_cdc = true
                "BT-I" -> hasBluetooth = true
                "BT" -> hasBluetoothNoMfi = true
                "BLE" -> hasBle = true
                "ETHERNET" -> hasEthernet = true
                "WLAN" -> hasWirelessLan = true
            }
        }
    }

    /**
     * Only USB-B, USB-A-AOA, USB-C and USB-C-AOA count here.
     */
    fun hasAnyUsb() = hasUsbB || hasUsbA_aoa || hasUsbC || hasUsbC_aoa

    /**
     * Data-class equality with the all-false default is true only when no flag is set.
     */
    fun hasAnyInterface() = this != MountedInterfaces()
}
