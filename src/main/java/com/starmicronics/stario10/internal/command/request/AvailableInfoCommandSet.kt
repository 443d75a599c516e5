package com.starmicronics.stario10.internal.command.request

/**
 * The status request of the TCP 9101 status link: '2' and 50 parameter bytes of 00h. The printer
 * answers with its ASB status and closes the connection.
 */
internal object AvailableInfoCommandSet {
    fun commands(): List<Byte> = listOf<Byte>(0x32) + List<Byte>(50) { 0 }
}
