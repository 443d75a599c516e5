package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.command.SpoolJobCommands
import com.starmicronics.stario10.internal.spooler.SpoolJobInfo
import com.starmicronics.stario10.internal.spooler.SpoolerCodes
import com.starmicronics.stario10.internal.util.ObjectDumper

/**
 * Asks for one spool job. The reply `ESC GS ) SP` '1' is laid out as the job list's ('2'): a
 * two-byte job count (0 when the id is unknown, else 1), the spooler byte (0 = enabled) and the
 * job's 13-byte record with its extended information.
 */
internal class JobStatusParser(jobId: Int) : Parser {
    override val bytes: List<Byte> = SpoolJobCommands.Factory.buildJobIdCommand(jobId)

    private var enabled = false
    private var job: StarSpoolJobStatus? = null

    fun isSpoolerEnabled(): Boolean = enabled

    fun isJobFound(): Boolean = job != null

    fun jobStatus(): StarSpoolJobStatus = job ?: StarSpoolJobStatus()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val frame = ResponseFrame.find(data, length, ' '.code.toByte(), '1'.code.toByte())
        if (frame.state != ParseState.Success) {
            return ParseResult(frame.state)
        }
        val body = frame.body
        if (body.size < 3) {
            return ParseResult(ParseState.Failure)
        }
        enabled = body[2] == 0.toByte()
        job = null
        if (!enabled || body[0] == 0.toByte() && body[1] == 0.toByte()) {
            return ParseResult(ParseState.Success)
        }
        if (body.size < 16) {
            return ParseResult(ParseState.Failure)
        }
        val payloadLength = ObjectDumper.decodeShort(body.subList(14, 16))
        if (body.size < 16 + payloadLength) {
            return ParseResult(ParseState.Failure)
        }
        val info = SpoolJobInfo.parse(String(body.subList(16, 16 + payloadLength).toByteArray()))
        job = StarSpoolJobStatus().apply {
            jobId = ObjectDumper.decodeShort(body.subList(3, 5))
            jobState = SpoolerCodes.jobStateOf(body[5])
            elapsedTime = ObjectDumper.decodeInt(body.subList(6, 10))
            jobReceivedInterface = SpoolerCodes.interfaceTypeOf(body[10])
            jobSettings = StarSpoolJobSettings(body[11] == 1.toByte(), ObjectDumper.decodeShort(body.subList(12, 14)), info.note)
            appInfo = info.appInfo
            hostModel = info.hostModel
            hostOS = info.hostOS
            hostIpAddress = info.hostIpAddress
        }
        return ParseResult(ParseState.Success)
    }
}
