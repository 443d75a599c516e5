package com.starmicronics.stario10.internal.util

/**
 * A MAC or Bluetooth address: six hex pairs, with ':' or '-' between them or none.
 */
internal object AddressValidator {
    private val address = Regex("[0-9A-Fa-f]{2}([:-]?)[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}")

    fun isAddress(value: String): Boolean = address.matches(value)
}
