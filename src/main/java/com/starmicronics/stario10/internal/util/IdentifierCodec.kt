package com.starmicronics.stario10.internal.util

import java.net.InetAddress
import java.net.NetworkInterface

/**
 * The host's own network addresses, and the form in which the host's address is sent to a printer.
 */
internal object IdentifierCodec {
    /**
     * The canonical text of the address: "192.168.001.010" gives "192.168.1.10", and an IPv6 zone
     * ("%wlan0") is dropped.
     */
    fun encode(ipAddress: String): String =
        if (Validator.isValidAddress(ipAddress)) ipAddress.split('.').joinToString(".") { it.toInt().toString() }
        else ipAddress.substringBefore('%')

    /** True when an interface other than loopback is up and has an address. */
    fun isNetworkAvailable(): Boolean = localAddresses().isNotEmpty()

    /** The addresses of the interfaces that are up, loopback left out. */
    fun localAddresses(): List<InetAddress> =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
}
