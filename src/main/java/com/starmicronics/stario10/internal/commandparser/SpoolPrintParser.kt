package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.internal.command.SpoolJobCommands
import com.starmicronics.stario10.internal.spooler.SpoolJobInfo
import com.starmicronics.stario10.internal.util.ObjectDumper

/**
 * Sends a job to the printer's spooler. The reply `ESC GS ) SP` carries '0', a result byte (0 =
 * spooled; 1 = bad argument, 2 = buffer short, 3 = spooler disabled) and the two-byte
 * little-endian job id.
 */
internal class SpoolPrintParser(data: List<Byte>, settings: StarSpoolJobSettings, info: SpoolJobInfo) : Parser {
    override val bytes: List<Byte> = SpoolJobCommands.Factory.buildSpoolJobCommand(data, settings, info)

    private var result = -1
    private var id = 0

    fun isSucceeded(): Boolean = result == 0

    fun errorCode(): Int = result

    fun jobId(): Int = id

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val frame = ResponseFrame.find(data, length, ' '.code.toByte(), '0'.code.toByte())
        if (frame.state != ParseState.Success) {
            return ParseResult(frame.state)
        }
        if (frame.body.size < 3) {
            return ParseResult(ParseState.Failure)
        }
        result = frame.body[0].toInt() and 0xFF
        id = ObjectDumper.decodeShort(frame.body.subList(1, 3))
        return ParseResult(ParseState.Success)
    }
}
