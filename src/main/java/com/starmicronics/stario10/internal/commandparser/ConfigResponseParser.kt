/*
 * Builds a config command from starConfig and parses its reply. The reply is an ESC GS ')' '#'
 * header, then a 4-byte length, then the payload. The parser waits until the whole payload has
 * arrived. It fails on a negative length, on a payload shorter than 3 bytes, or when the first
 * payload byte is not 0x30.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.command.ConfigCommands
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class ConfigResponseParser(starConfig: String) : Parser {
    override val bytes: List<Byte> = ConfigCommands.Factory.buildConfigCommand(starConfig)

    private var ok = false

    /**
     * Keeps 255 until a reply is parsed successfully.
     */
    var status: Int = 255
        private set

    fun isOk() = ok

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Bounding i by length - 8 keeps the four length bytes at i+4..i+7 in range.
        for (i in 0..(length - 8)) {
            if (data[i] == ControlCode.ESC.byteValue &&
                data[i + 1] == ControlCode.GS.byteValue &&
                data[i + 2] == 0x29.toByte() && // '0x29' = ')'
                data[i + 3] == 0x23.toByte() // '0x23' = '#'
            ) {
                val dataLength = ObjectDumper.decodeInt(data.subList(i + 4, i + 8))
                if (dataLength < 0) {
                    return ParseResult(ParseState.Failure)
                }
                if (length - (i + 8) < dataLength) {
                    return ParseResult(ParseState.Incomplete)
                }
                val endIndex = i + 8 + dataLength
                val rawResponse = data.subList(i + 8, endIndex)

                if (dataLength <= 2 || rawResponse[0] != 0x30.toByte()) {
                    return ParseResult(ParseState.Failure)
                }

                ok = rawResponse[1] == 0x00.toByte()
                // toInt keeps the byte's sign, so for example 0xFF becomes -1.
                status = rawResponse[2].toInt()

                return ParseResult(ParseState.Success)
            }
        }
        return ParseResult(ParseState.Incomplete)
    }
}
