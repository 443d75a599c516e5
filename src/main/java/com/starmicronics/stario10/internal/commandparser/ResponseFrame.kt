package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.ObjectDumper

/**
 * A reply of the `ESC GS ) type` family: four header bytes, a four-byte little-endian length and
 * that many bytes, whose first byte names the request it answers. body holds the bytes after it.
 */
internal class ResponseFrame(val state: ParseState, val body: List<Byte> = emptyList()) {
    companion object {
        /**
         * Finds the first reply of the given type and kind in data. Replies of other kinds are
         * skipped, so several replies may share one buffer.
         */
        fun find(data: List<Byte>, length: Int, type: Byte, kind: Byte): ResponseFrame {
            var i = 0
            while (i + 8 <= length) {
                if (data[i] == ControlCode.ESC.byteValue && data[i + 1] == ControlCode.GS.byteValue &&
                    data[i + 2] == 0x29.toByte() && data[i + 3] == type
                ) {
                    val dataLength = ObjectDumper.decodeInt(data.subList(i + 4, i + 8))
                    if (dataLength < 1) {
                        return ResponseFrame(ParseState.Failure)
                    }
                    if (length - (i + 8) < dataLength) {
                        return ResponseFrame(ParseState.Incomplete)
                    }
                    if (data[i + 8] == kind) {
                        return ResponseFrame(ParseState.Success, data.subList(i + 9, i + 8 + dataLength))
                    }
                    i += 8 + dataLength
                } else {
                    i++
                }
            }
            return ResponseFrame(ParseState.Incomplete)
        }

        /** A request of the same family: `ESC GS ) type`, the length, kind and parameters. */
        fun request(type: Byte, kind: Byte, parameters: List<Byte> = emptyList()): List<Byte> =
            listOf(ControlCode.ESC.byteValue, ControlCode.GS.byteValue, 0x29.toByte(), type) +
                ObjectDumper.DumpFormatter.encodeInt(parameters.size + 1) + kind + parameters
    }
}
