package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.request.AvailableInfoCommandSet
import com.starmicronics.stario10.internal.util.ByteBits

/**
 * The status that a printer in ESC/POS emulation returns on the TCP 9101 status link: the four
 * bytes of the ESC/POS automatic status. Byte 1: drawer (bit 2), offline (bit 3), cover open
 * (bit 5); byte 2: cutter (bit 3), unrecoverable (bit 5) and auto-recoverable (bit 6) errors;
 * byte 3: paper near end (bits 0, 1) and paper end (bits 2, 3).
 */
internal class EscPosStatusParser : Parser {
    override val bytes: List<Byte> = AvailableInfoCommandSet.commands()

    var status: StarPrinterStatus = StarPrinterStatus()
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        for (index in 0..(length - 4)) {
            val frame = data.subList(index, index + 4).map { ByteBits(it) }
            // The first byte has bit 4 set and bits 0, 1 and 7 clear; the others bits 4 and 7 clear.
            if (frame[0].intValue() and 0x93 != 0x10 || frame.drop(1).any { it.intValue() and 0x90 != 0 }) {
                continue
            }
            status = StarPrinterStatus().apply {
                drawerOpenCloseSignal = frame[0].isSet(ByteBits.bit2())
                coverOpen = frame[0].isSet(ByteBits.bit5())
                hasError = frame[0].isSet(ByteBits.bit3()) || frame[1].isSet(ByteBits.bit3()) ||
                    frame[1].isSet(ByteBits.bit5()) || frame[1].isSet(ByteBits.bit6())
                paperNearEmpty = frame[2].isSet(ByteBits.bit0()) || frame[2].isSet(ByteBits.bit1())
                paperEmpty = frame[2].isSet(ByteBits.bit2()) || frame[2].isSet(ByteBits.bit3())
            }
            return ParseResult(ParseState.Success, Range(0, index + 4))
        }
        return ParseResult(ParseState.Incomplete)
    }
}
