/*
 * Reads a spool job status reply into a spooler enabled flag and a list of job statuses; bytes is
 * built by SpoolJobCommands from size. parse scans the received data for the response header and
 * checks that the whole body has arrived. It then reads a job count, the enabled byte and one
 * variable-length record per job into jobs. It returns Incomplete while more bytes are needed,
 * Failure on a malformed body and Success once the body is read, so isSpoolerEnabled and jobs are
 * meaningful only after Success.
 */
package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.command.SpoolJobCommands
import com.starmicronics.stario10.internal.spooler.SpoolJobInfo
import com.starmicronics.stario10.internal.spooler.SpoolerCodes
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class SpoolJobStatusParser(size: Int) : Parser {
    override val bytes: List<Byte> = SpoolJobCommands.Factory.buildSpoolDataHeader(size)
    private var spoolerEnabled = false
    private var jobCount = 0
    /**
     * parse adds one entry per job record it reads; nothing is added when the spooler is disabled
     * or reports zero jobs.
     */
    val jobs = mutableListOf<StarSpoolJobStatus>()

    val isSpoolerEnabled get() = spoolerEnabled

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Fewer than 8 bytes cannot hold even the 4-byte header plus the 4-byte length, so wait
        // for more data.
        if (length < 1 + 3 + 4) {
            return ParseResult(ParseState.Incomplete)
        }
        var index = 0
        // Slides forward one byte at a time, so any bytes before the header are skipped; if no
        // header is found anywhere, the reply is treated as not yet arrived.
        while (index + 3 < length) {
            // Response header: ESC GS ')' ' ', followed by a 4-byte body length.
            val preamble = data.subList(index, index + 4)
            if (preamble[0] == ControlCode.ESC.byteValue && preamble[1] == ControlCode.GS.byteValue && preamble[2] == ')'.code.toByte() && preamble[3] == ' '.code.toByte()) {
                // The header is present but its 4-byte length field is not complete yet.
                if (length < index + 8) {
                    return ParseResult(ParseState.Incomplete)
                }
                val lengthBytes = data.subList(index + 4, index + 8)
                val bodyLength = ObjectDumper.DumpFormatter.decodeInt(lengthBytes)
                if (bodyLength < 0) {
                    return ParseResult(ParseState.Failure)
                }
                // The body must be fully received: a header at index 2 with length 20 leaves 20 -
                // 10 = 10 body bytes, so a bodyLength of 11 waits for more.
                if (bodyLength > length - (index + 8)) {
                    return ParseResult(ParseState.Incomplete)
                }
                val body = data.subList(index + 8, index + 8 + bodyLength)
                // The body is '2', the job count as two bytes with the low byte first, the enabled
                // byte, then the job records; any other first byte, or a body under 4 bytes,
                // fails.
                if (body.size >= 4 && body[0] == '2'.code.toByte()) {
                    // For example, body[1] = 0x05 and body[2] = 0x01 give 5 + 1 * 256 = 261 jobs.
                    jobCount = body[1].toUByte().toInt() + (body[2].toUByte().toInt() * 256)
                    // Only a zero byte marks the spooler enabled; any other value reports it
                    // disabled with Success and reads no jobs.
                    if (body[3] == 0.toByte()) {
                        spoolerEnabled = true
                        if (jobCount == 0) {
                            return ParseResult(ParseState.Success)
                        }
                        var dataIndex = 4
                        // Each record has a 13-byte fixed part (job id 2 bytes low first, state 1,
                        // elapsed time 4, receiving interface 1, duplicate flag 1, retry interval
                        // 2, payload length 2), followed by the payload text.
                        repeat(jobCount) {
                            // A count larger than the records actually present ends in Failure
                            // instead of reading past the body.
                            if (body.size - dataIndex < 13) {
                                return ParseResult(ParseState.Failure)
                            }
                            val status = StarSpoolJobStatus()
                            status.jobId = body[dataIndex + 0].toUByte().toInt() + (body[dataIndex + 1].toUByte().toInt() * 256)
                            status.jobState = SpoolerCodes.jobStateOf(body[dataIndex + 2])
                            status.elapsedTime = ObjectDumper.DumpFormatter.decodeInt(body.subList(dataIndex + 3, dataIndex + 3 + 4))
                            status.jobReceivedInterface = SpoolerCodes.interfaceTypeOf(body[dataIndex + 7])
                            // Only the value 1 counts as duplicate; every other value reads as
                            // false.
                            val duplicate = body[dataIndex + 8] == 1.toByte()
                            val retryInterval =
                                body[dataIndex + 9].toUByte().toInt() + (body[dataIndex + 10].toUByte().toInt() * 256)
                            val payloadLength =
                                body[dataIndex + 11].toUByte().toInt() + (body[dataIndex + 12].toUByte().toInt() * 256)
                            // The payload must also fit inside the body.
                            if (body.size - (dataIndex + 13) < payloadLength) {
                                return ParseResult(ParseState.Failure)
                            }
                            // The payload is decoded with the default charset and handed to
                            // SpoolJobInfo.parse, which supplies the note and the host details.
                            val extendedInfo =
                                String(body.subList(dataIndex + 13, dataIndex + 13 + payloadLength).toByteArray())
                            val jobInfo = SpoolJobInfo.parse(extendedInfo)
                            status.jobSettings = StarSpoolJobSettings(duplicate, retryInterval, jobInfo.note)
                            status.appInfo = jobInfo.appInfo
                            status.hostModel = jobInfo.hostModel
                            status.hostOS = jobInfo.hostOS
                            status.hostIpAddress = jobInfo.hostIpAddress
                            jobs.add(status)
                            // Moves to the next record: a record at 4 with a 16-byte payload puts
                            // the next one at 4 + 13 + 16 = 33.
                            dataIndex += 13 + payloadLength
                        }
                        return ParseResult(ParseState.Success)
                    } else {
                        spoolerEnabled = false
                        return ParseResult(ParseState.Success)
                    }
                } else {
                    // A header was found, but the body is not of the expected kind.
                    return ParseResult(ParseState.Failure)
                }
            }
            index++
        }
        return ParseResult(ParseState.Incomplete)
    }
}
