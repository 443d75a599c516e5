package com.starmicronics.stario10.internal.extension

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The dotted subnet mask of the interface that holds address ("255.255.255.0" for a /24), or null
 * when no interface holds it.
 */
internal fun subnetMaskOf(address: Inet4Address): String? {
    val prefixLength = NetworkInterface.getByInetAddress(address)?.interfaceAddresses
        ?.firstOrNull { it.address == address }?.networkPrefixLength?.toInt() ?: return null
    val mask = if (prefixLength == 0) 0L else (0xFFFFFFFFL shl (32 - prefixLength)) and 0xFFFFFFFFL
    return (3 downTo 0).joinToString(".") { ((mask shr (it * 8)) and 0xFF).toString() }
}
