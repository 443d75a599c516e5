package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.command.SpoolJobCommands

/**
 * Asks for one spool job. The reply `ESC GS ) SP` '1' is laid out as the job list's ('2'), with a
 * job count of 0 when the id is unknown and 1 otherwise, so the list's parser reads it.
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
        val listParser = SpoolJobStatusParser(1)
        val reply = ResponseFrame.request(' '.code.toByte(), '2'.code.toByte(), frame.body)
        val result = listParser.parse(reply, reply.size)
        enabled = listParser.isSpoolerEnabled
        job = listParser.jobs.firstOrNull()
        return result
    }
}
