/*
 * Shared contract for parsers: a bytes view plus a parse over the first length buffer bytes.
 */
package com.starmicronics.stario10.internal.commandparser

internal interface Parser {
    val bytes: List<Byte>

    fun parse(data: List<Byte>, length: Int): ParseResult
}
