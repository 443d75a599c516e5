package com.starmicronics.stario10.internal.util

/**
 * The WLAN setting service status byte of a setting device's Bluetooth LE advertisement, one flag
 * a bit: bit 0 infrastructure mode, bit 1 wired LAN connected, bit 2 WLAN disabled, bit 3
 * connection to the access point succeeded.
 */
internal class StatusBits(val value: Byte) {
    fun isSet(mask: Int): Boolean = (value.toInt() and mask) != 0

    companion object {
        fun infrastructureMode(): Int = 0x01
        fun connectedWiredLan(): Int = 0x02
        fun wlanDisabled(): Int = 0x04
        fun apConnectionSucceeded(): Int = 0x08
    }
}
