package com.starmicronics.stario10.internal.util

/**
 * Brings a MAC or Bluetooth address to one form, 12 upper-case hex digits without separators
 * ("00:11:62:aa:bb:cc" and "00-11-62-AA-BB-CC" both give "001162AABBCC"), so identifiers from
 * different sources compare equal. Anything else (an IP address, a serial number) is returned
 * unchanged, and null gives "".
 */
internal object AddressNormalizer {
    private val hexAddress = Regex("[0-9A-Fa-f]{12}")

    fun normalize(identifier: String?): String {
        if (identifier == null) return ""
        val digits = identifier.replace(":", "").replace("-", "")
        return if (hexAddress.matches(digits)) digits.uppercase() else identifier
    }

    /** "001162AABBCC" gives "00:11:62:AA:BB:CC", the form Android's Bluetooth API takes. */
    fun toBluetoothAddress(normalized: String): String = normalized.chunked(2).joinToString(":")
}
