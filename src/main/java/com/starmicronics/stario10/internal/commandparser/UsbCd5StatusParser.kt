package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.util.ByteBits

/**
 * The one-byte status of a customer display on USB (bits 1 and 4 set, bits 0 and 7 clear), the
 * answer to DLE EOT 1: bit 3 is set while the display is offline.
 */
internal class UsbCd5StatusParser : Parser {
    override val bytes: List<Byte> = listOf(0x10, 0x04, 0x01)

    var status: StarPrinterStatus = StarPrinterStatus()
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val index = (0 until length).lastOrNull { ByteBits(data[it]).intValue() and 0x93 == 0x12 }
            ?: return ParseResult(ParseState.Incomplete)
        status = StarPrinterStatus().apply { hasError = ByteBits(data[index]).isSet(ByteBits.bit3()) }
        return ParseResult(ParseState.Success, Range(0, index + 1))
    }
}
