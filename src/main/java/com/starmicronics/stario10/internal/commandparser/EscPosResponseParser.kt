package com.starmicronics.stario10.internal.commandparser

import android.util.Range

/**
 * The process ID response of ESC/POS (GS ( H fn 48): once the printer has processed the data sent
 * before the request, it answers 37h 22h and the four ID digits, ended by NUL. responseCode is the
 * ID of the last response found.
 */
internal class EscPosResponseParser(id: Int = 0) : Parser {
    override val bytes: List<Byte> =
        listOf<Byte>(0x1D, 0x28, 0x48, 6, 0, 48, 48) + "%04d".format(id % 10000).toByteArray().toList()

    var responseCode: Int? = null
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        for (index in 0..(length - 7)) {
            val digits = data.subList(index + 2, index + 6)
            if (data[index] != 0x37.toByte() || data[index + 1] != 0x22.toByte() || data[index + 6] != 0.toByte() ||
                digits.any { it !in 0x30..0x39 }
            ) {
                continue
            }
            responseCode = String(digits.toByteArray()).toInt()
            return ParseResult(ParseState.Success, Range(0, index + 7))
        }
        return ParseResult(ParseState.Incomplete)
    }
}
