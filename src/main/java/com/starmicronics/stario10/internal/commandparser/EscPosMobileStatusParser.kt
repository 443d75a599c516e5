package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.util.ByteBits

/**
 * The real-time status of an ESC/POS mobile printer: DLE EOT 1 to 4 are sent, and the four reply
 * bytes (each with bits 1 and 4 set and bits 0 and 7 clear) are the printer status (drawer bit 2,
 * offline bit 3), the offline cause (cover bit 2, error bit 6), the error cause and the paper
 * sensor status (near end bits 2, 3; end bits 5, 6).
 */
internal class EscPosMobileStatusParser : Parser {
    override val bytes: List<Byte> = (1..4).flatMap { listOf<Byte>(0x10, 0x04, it.toByte()) }

    var status: StarPrinterStatus = StarPrinterStatus()
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 4) {
            return ParseResult(ParseState.Incomplete)
        }
        val replies = data.subList(0, 4).map { ByteBits(it) }
        if (replies.any { it.intValue() and 0x93 != 0x12 }) {
            return ParseResult(ParseState.Failure)
        }
        status = StarPrinterStatus().apply {
            drawerOpenCloseSignal = replies[0].isSet(ByteBits.bit2())
            coverOpen = replies[1].isSet(ByteBits.bit2())
            hasError = replies[0].isSet(ByteBits.bit3()) || replies[1].isSet(ByteBits.bit6())
            paperNearEmpty = replies[3].isSet(ByteBits.bit2()) || replies[3].isSet(ByteBits.bit3())
            paperEmpty = replies[3].isSet(ByteBits.bit5()) || replies[3].isSet(ByteBits.bit6())
        }
        return ParseResult(ParseState.Success, Range(0, 4))
    }
}
