package com.starmicronics.stario10.internal.util

/**
 * Dotted IPv4 addresses: four decimal parts from 0 to 255.
 */
internal object Validator {
    fun isValidAddress(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { part ->
            part.length in 1..3 && part.all { it in '0'..'9' } && part.toInt() <= 255
        }
    }
}
