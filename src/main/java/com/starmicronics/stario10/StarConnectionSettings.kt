package com.starmicronics.stario10

/**
 * Which printer to connect to: the interface and the printer's identifier on it (a MAC or IP
 * address on LAN, a Bluetooth address, a USB serial number). With autoSwitchInterface, an open
 * that fails on this interface may try the printer's other interfaces.
 */
class StarConnectionSettings(
    val interfaceType: InterfaceType,
    val identifier: String,
    val autoSwitchInterface: Boolean = false,
) {
    override fun toString(): String {
        return "interfaceType : $interfaceType" +
               ", identifier : $identifier" +
               ", autoSwitchInterface : $autoSwitchInterface"
    }
}
