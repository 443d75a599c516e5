/*
 * Forwards a string to StarIO10Logger.addStringToHeader, giving callers a static way to extend the
 * log header.
 */
package com.starmicronics.stario10.internal

import com.starmicronics.stario10.StarIO10Logger

@Suppress("unused", "MemberVisibilityCanBePrivate")
class InternalInterface {
    companion object {
        fun addStringToLogHeader(string: String): Unit = StarIO10Logger.addStringToHeader(string)
    }
}
