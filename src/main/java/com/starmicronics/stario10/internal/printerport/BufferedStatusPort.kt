/*
 * Wraps a LAN raw port so that readers see only payload bytes, with status responses removed from
 * the byte stream. parseResponses drains incoming bytes into rawBuffer, cuts out each complete
 * status response with EmulationStatusParser, keeps the newest status in automaticStatus and
 * appends that response's payload to parsedBuffer, which all three read methods serve from. When
 * the NIC name contains "IFBD-HE05/06", prepareStatus seeds automaticStatus once and requestStatus
 * only parses pending bytes. Otherwise requestStatus purges and either sends the status request on
 * the existing connection or asks over a separate TCP 9101 connection, retrying until the timeout
 * runs out.
 */
package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.request.AvailableInfoCommandSet
import com.starmicronics.stario10.internal.command.CommandSet.StatusCommandSet
import com.starmicronics.stario10.internal.commandparser.EmulationStatusParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.PrinterSession
import com.starmicronics.stario10.internal.rawport.LanPort
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PortCommandRunner
import com.starmicronics.stario10.internal.util.Stopwatch

/**
* Implementation of [BasePrinterPort] for the [LanPort].
*/
internal class BufferedStatusPort(
    private val rawPort: LanPort,

    /** If this option is [true], status responses are received via the RAW port (TCP port 9100) already associated with the printer.
     * Otherwise, it establishes a new connection to TCP port 9101 to receive the response. */
    private val isGetStatusViaTcp9100: Boolean
) : BasePrinterPort(rawPort) {
    /**
     * Set only by a successful parse or by prepareStatus on the IFBD path, so on that path
     * prepareStatus must run before requestStatus, or reading this lateinit property throws.
     */
    private lateinit var automaticStatus: StarPrinterStatus
    /**
     * Received bytes not yet matched to a complete response; each success or failure removes the
     * matched prefix, so the buffer always starts at the next candidate.
     */
    private val rawBuffer = ByteQueue<Byte>()
    /**
     * Payloads taken from complete responses, waiting to be handed out by the read methods.
     */
    private val parsedBuffer = ByteQueue<Byte>()
    /**
     * Declared above the init block, so this false default is assigned before init may set it to
     * true; moving it below init would reset the flag.
     */
    private var isIfbdHe05: Boolean = false

    private fun resetStatus(timeout: Int) {
        val printerSession = PrinterSession(this)

        // Reset status by performing a dummy drain() call, clearing any existing responses
        printerSession.drainResponses(timeout)
    }

    // Move incoming bytes into rawBuffer, then take every complete status response out of rawBuffer,
    // keeping the latest status and appending the response payload to parsedBuffer.
    private fun parseResponses() {
        // Keeps reading chunks of up to 1024 bytes until a read returns nothing, so every byte
        // already available is buffered before parsing.
        while (true) {
            val responseBytes = super.readBytes(1024)
            if (responseBytes.isEmpty()) {
                break
            }

            rawBuffer.append(responseBytes)
        }

        // Iterates a snapshot because rawBuffer shrinks inside the loop; bytes holds the current
        // candidate, which grows by one byte per step.
        val rawBytes = rawBuffer.items().toByteArray()
        val bytes = mutableListOf<Byte>()
        for (byte in rawBytes) {
            bytes.add(byte)
            // A fresh parser on each step reparses the whole candidate, so no parser state carries
            // over between attempts.
            val responseParser = EmulationStatusParser(emulation)
            // Any state other than Success or Failure just lets the candidate grow; an incomplete
            // response left at the end stays in rawBuffer for the next call.
            val result = responseParser.parse(bytes, bytes.count())

            if (result.state == ParseState.Success) {
                automaticStatus = responseParser.status
                parsedBuffer.append(responseParser.payload)
                rawBuffer.remove(Range(0, bytes.count()))
                bytes.clear()
            } else if (result.state == ParseState.Failure) {
                // A failed parse drops the candidate from both buffers, so rawBuffer still starts
                // with the next candidate and matching restarts at the next byte.
                rawBuffer.remove(Range(0, bytes.count()))
                bytes.clear()
            }
        }
    }

    override fun getRawPort(): LanPort = rawPort

    /**
     * Each read parses pending input first, so only payload bytes, never status framing, reach the
     * caller.
     */
    override fun readBytesInRange(range: Range<Int>): List<Byte> {
        parseResponses()
        return parsedBuffer.take(range)
    }

    override fun readBytes(size: Int): List<Byte> {
        parseResponses()
        return parsedBuffer.take(size)
    }

    override fun readBytesBlocking(size: Int): List<Byte> {
        parseResponses()
        return parsedBuffer.take(size)
    }

    /**
     * Clearing both buffers after closing leaves nothing from the old connection to be parsed or
     * returned later.
     */
    override fun close() {
        super.close()
        rawBuffer.clear()
        parsedBuffer.clear()
    }

    init {
        // A missing NIC record or name leaves the flag false.
        rawPort.nicInformation?.name?.let {
            if (it.contains("IFBD-HE05/06")) {
                isIfbdHe05 = true
            }
        }
    }

    override fun prepareStatus(timeout: Int) {
        if (isIfbdHe05) {
            val stopwatch = Stopwatch()
            stopwatch.start()
            val parser = EmulationStatusParser(emulation)
            try {
                // No request bytes are assigned to this parser, and the stopwatch was just
                // started, so nearly the whole timeout is passed on. Any failure is logged and
                // rethrown as an in-use error.
                PortCommandRunner.run(rawPort, parser, timeout - stopwatch.elapsed().toInt(), false)
            } catch (e: Exception) {
                val exception = StarIO10InUseException(StarIO10ErrorMessage.TheDeviceIsInUseByAnotherHost.errorText)
                Logger.newLogger(this).logInfo {
                    Logger.formatError(exception)
                }
                throw exception
            }
            automaticStatus = parser.status
        } else {
            resetStatus(timeout)
        }
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        // No request is sent here; the result is the newest status found in the stream, or the one
        // stored by prepareStatus if none has arrived since.
        if (isIfbdHe05) {
            parseResponses()
            return automaticStatus
        }

        val stopwatch = Stopwatch()
        stopwatch.start()

        this.purge()

        val responseParser = EmulationStatusParser(emulation)
        if (isGetStatusViaTcp9100) {
            responseParser.bytes = StatusCommandSet.requestCommand().toList()
            PortCommandRunner.run(
                rawPort,
                responseParser,
                timeout - stopwatch.elapsed().toInt()
            )
            // Returns at once, so this path never sends the trailing NULL byte.
            return responseParser.status
        } else {
            // Any StarIO10Exception from opening or running is retried after 100 ms. With a
            // timeout of 1000, a failure at 1050 ms leaves -50 and rethrows; a failure at exactly
            // 1000 leaves 0, so it sleeps and tries once more.
            while (true) {
                try {
                    val statusPort =
                        LanPort(rawPort.host(), 9101).also {
                            it.nicInformation = rawPort.nicInformation
                        }
                    statusPort.open(timeout - stopwatch.elapsed().toInt())
                    responseParser.bytes = AvailableInfoCommandSet.commands().toList()
                    try {
                        PortCommandRunner.run(statusPort, responseParser, timeout - stopwatch.elapsed().toInt())
                    } finally {
                        // Closing in finally releases the 9101 connection even when the run
                        // throws, before the next retry opens a new one.
                        statusPort.close()
                    }
                    break
                } catch (e: StarIO10Exception) {
                    if ((timeout - stopwatch.elapsed().toInt()) < 0) {
                        throw e
                    }
                    Thread.sleep(100)
                }
            }
        }

        // Reached only after the 9101 path succeeds; it writes a single NULL byte to the raw port
        // within the remaining time.
        rawPort.write(listOf(ControlCode.NULL.byteValue), timeout - stopwatch.elapsed().toInt())

        return responseParser.status
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus = requestStatus(timeout)
}
