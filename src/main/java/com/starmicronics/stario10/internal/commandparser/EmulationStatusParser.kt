package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus

/**
 * Reads one Star ASB status, as StatusParser decodes it for the emulation, together with the
 * payload of its ":B" block. Bytes before the status are skipped. bytes is the request that is
 * sent for it; it stays empty where the printer sends its status by itself.
 */
internal class EmulationStatusParser(emulation: StarPrinterEmulation) : Parser {
    private val parser = object : StatusParser(emulation) {
        override val isComplete = false
    }

    override var bytes: List<Byte> = emptyList()

    val status: StarPrinterStatus
        get() = parser.getStatus()

    val payload: List<Byte>
        get() = parser.getPayload()

    override fun parse(data: List<Byte>, length: Int): ParseResult = parser.parse(data, length)
}
