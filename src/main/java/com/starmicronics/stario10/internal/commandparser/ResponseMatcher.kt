/*
 * Finds a reply frame that echoes a given command and records in matched whether the byte after
 * the echo marks it as received. parse slides over the first length bytes of the buffer. At each
 * position it checks a fixed header pattern, a two-byte declared length and the echoed command.
 * bytes exposes the command wrapped by PrinterInfoCommands.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.command.PrinterInfoCommands
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class ResponseMatcher constructor(private val command: List<Byte>) : Parser {
    private val commandBytes = PrinterInfoCommands.Factory.wrapCommand(command)
    var matched: Boolean = false

    override val bytes: List<Byte>
        get() = commandBytes

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // A frame needs at least eight bytes from its start. With fewer than eight buffered bytes
        // (e.g. length 7 gives maxIndex -1) no start position exists.
        val maxIndex = length - 8
        if (0 > maxIndex) {
            return ParseResult(ParseState.Incomplete)
        }

        for (index in 0..maxIndex) {
            if (
                data[index] != ControlCode.ESC.byteValue ||
                data[index + 1] != ControlCode.GS.byteValue ||
                data[index + 2] != 0x29.toByte() ||
                data[index + 3] != 0x49.toByte() ||
                data[index + 6] != 0x7F.toByte()
            ) {
                continue
            }

            val dataLength = ObjectDumper.DumpFormatter.decodeShort(listOf(data[index + 4], data[index + 5]))
            // A header whose echoed command differs is skipped. A declared length that is too
            // short, or a frame not yet fully buffered, ends the scan at once with Incomplete.
            if (command.size + 3 > dataLength) {
                return ParseResult(ParseState.Incomplete)
            }

            if (length < index + 5 + dataLength) {
                return ParseResult(ParseState.Incomplete)
            }

            val commandIndex = index + 7
            if (command == data.subList(commandIndex, commandIndex + command.size)) {
                val doneReceiving = data[commandIndex + command.size]
                val statusNotReceived = data[commandIndex + command.size]
                matched =
                    doneReceiving != 0x0.toByte() && statusNotReceived != 0xFF.toByte()

                return ParseResult(ParseState.Success)
            }
        }

        return ParseResult(ParseState.Incomplete)
    }
}
