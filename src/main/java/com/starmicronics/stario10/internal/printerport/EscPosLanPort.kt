/*
 * Serves EscPos printers on a LAN. Each status read opens a short-lived second LanPort on port
 * 9101, parses the status there and closes it, retrying every 100 ms after a StarIO10Exception
 * until the timeout budget runs out. readStatusResponse also pulls up to 1024 bytes from the main
 * connection into responseBuffer and attaches a response code when one parses. responseBuffer
 * keeps bytes that have not yet parsed across calls, and close empties it.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.EscPosResponseParser
import com.starmicronics.stario10.internal.commandparser.EscPosStatusParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.printercontrol.EscPosPrinterControl
import com.starmicronics.stario10.internal.rawport.LanPort
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.PortCommandRunner
import com.starmicronics.stario10.internal.util.Stopwatch

internal class EscPosLanPort(
    private val rawPort: LanPort
) : BasePrinterPort(rawPort) {

    /**
     * Bytes that have not parsed stay here between readStatusResponse calls. Only the range of a
     * successful parse is removed.
     */
    private val responseBuffer = ByteQueue<Byte>()

    override fun sendControl(timeout: Int) {
        sendStatusControl(timeout)
    }

    override fun getRawPort(): LanPort {
        return rawPort
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        // One stopwatch spans every retry and the final write, so the whole call stays within one
        // timeout.
        val stopwatch = Stopwatch().also { it.start() }
        val statusParser = EscPosStatusParser()

        do {
            try {
                // The status is read over a separate connection on port 9101.
                LanPort(rawPort.identifier, 9101).apply {
                    // The status connection reuses the main port's printer address.
                    printerAddress = rawPort.printerAddress

                    // Each attempt opens a new connection with the time left.
                    open(timeout - stopwatch.elapsed().toInt())
                    try {
                        PortCommandRunner.run(this, statusParser, timeout - stopwatch.elapsed().toInt())
                    } finally {
                        // Closes the status connection even when the run throws.
                        close()
                    }
                }
            } catch (exception: StarIO10Exception) {
                // Rethrows only when the budget is overspent. With timeout 1000, a failure at 900
                // ms sleeps 100 and retries, and a failure at 1050 ms is thrown.
                if (timeout - stopwatch.elapsed().toInt() < 0) {
                    throw exception
                }

                Thread.sleep(100)
                continue
            }

            break
        } while (true)

        // Reached only after a successful status read. A single NULL byte is written on the main
        // connection with the remaining time.
        rawPort.write(listOf(ControlCode.NULL.byteValue), timeout - stopwatch.elapsed().toInt())

        return statusParser.status
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus {
        val status = requestStatus(timeout)
        val responseParser = EscPosResponseParser()
        val incomingBytes = readBytes(1024)

        responseBuffer.append(incomingBytes)
        val result = responseParser.parse(responseBuffer.items(), responseBuffer.size())

        // On any other state, the bytes stay buffered and are parsed together with the next call's
        // input.
        if (result.state == ParseState.Success) {
            status.detailInternal.responseCode = responseParser.responseCode
            responseBuffer.remove(result.range)
        }

        return status
    }

    override fun close() {
        super.close()

        // Cleared after the port closes, so that leftover bytes are not parsed in a later session.
        responseBuffer.clear()
    }

    private fun sendStatusControl(timeout: Int) {
        EscPosPrinterControl(this)
            .execute(timeout)
    }
}
