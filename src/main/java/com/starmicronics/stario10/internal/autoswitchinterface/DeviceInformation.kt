/*
 * Holds the identifiers known for one device across its interfaces and compares two such records.
 * Fields start null and are filled separately, and isComplete reports when all six are set. Every
 * comparison goes through isSameIdentifier, which ignores missing values and the
 * UNAVAILABLE_FORMAT marker. As a result, hasSameAddress is true as soon as any single address
 * pair agrees.
 */
package com.starmicronics.stario10.internal.autoswitchinterface

import com.starmicronics.stario10.internal.util.AddressNormalizer

@Suppress("unused", "unused_parameter")
internal class DeviceInformation {
    var specifiedIdentifier: String? = null
    var macAddress: String? = null
    var wlanMacAddress: String? = null
    var bluetoothAddress: String? = null
    var bluetoothLEAddress: String? = null
    var usbSerialNumber: String? = null

    /**
     * A field holding UNAVAILABLE_FORMAT counts as set here, even though it never matches in
     * comparisons.
     */
    fun isComplete(): Boolean {
        return specifiedIdentifier != null
                && macAddress != null
                && wlanMacAddress != null
                && bluetoothAddress != null
                && bluetoothLEAddress != null
                && usbSerialNumber != null
    }

    @Suppress("SameParameterValue")
    fun isSameSpecifiedIdentifier(information: DeviceInformation): Boolean {
        return isSameIdentifier(specifiedIdentifier, information.specifiedIdentifier)
    }

    /**
     * One agreeing interface is enough: records with the same Bluetooth address but different MAC
     * addresses still count as the same device.
     */
    fun hasSameAddress(information: DeviceInformation): Boolean {
        return isSameIdentifier(macAddress, information.macAddress)
                || isSameIdentifier(wlanMacAddress, information.wlanMacAddress)
                || isSameIdentifier(bluetoothAddress, information.bluetoothAddress)
                || isSameIdentifier(bluetoothLEAddress, information.bluetoothLEAddress)
                || isSameIdentifier(usbSerialNumber, information.usbSerialNumber)
    }

    /**
     * A LAN identifier may be the printer's wired or its wireless LAN MAC address, so it is kept as
     * both and matches a stored entry through either.
     */
    fun setLanIdentifier(identifier: String) {
        macAddress = identifier
        wlanMacAddress = identifier
    }

    /**
     * usbSerialNumber and specifiedIdentifier are left untouched, and null fields stay null.
     */
    fun normalizeAddresses() {
        macAddress = macAddress?.let { AddressNormalizer.normalize(it) }
        wlanMacAddress = wlanMacAddress?.let { AddressNormalizer.normalize(it) }
        bluetoothAddress = bluetoothAddress?.let { AddressNormalizer.normalize(it) }
        bluetoothLEAddress = bluetoothLEAddress?.let { AddressNormalizer.normalize(it) }
    }

    @Suppress("PrivatePropertyName")
    companion object {
        // Equal, present and not marked as unavailable on either side.
        private fun isSameIdentifier(identifier1: String?, identifier2: String?): Boolean {
            // Uses exact, case-sensitive equality. Two nulls, or two marker values, give false.
            return identifier1 != null && identifier2 != null && identifier1 == identifier2 && UNAVAILABLE_FORMAT != identifier1 && UNAVAILABLE_FORMAT != identifier2
        }

        /**
         * A field holding this marker never matches, not even another field holding the same
         * marker.
         */
        const val UNAVAILABLE_FORMAT = "Unavailable__DefinedByStar"
    }
}
