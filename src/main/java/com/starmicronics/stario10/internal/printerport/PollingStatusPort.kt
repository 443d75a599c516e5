package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.EmulationStatusParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.PrinterSession
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.Stopwatch

internal class PollingStatusPort(rawPort: UsbRawPort) : BasePrinterPort(rawPort) {

    // Attempt to read status from the queued responses provided by the printer.
    // Reading stops when no bytes are left, or when a whole read was parsed and at least two statuses were parsed.
    private fun readStatus(): StarPrinterStatus? {
        var successfulParses = 0
        var status: StarPrinterStatus? = null
        var parser: EmulationStatusParser
        var parsedByteCount: Int
        while (true) {
            // A fresh parser on every pass keeps state from an earlier read out of the next parse.
            parser = EmulationStatusParser(emulation)
            val bytes = readBytes(1024)
            val parseResult = parser.parse(bytes, bytes.count())
            // This is the span the parser consumed; it equals bytes.count() only when the whole
            // read was parseable with nothing trailing.
            parsedByteCount = parseResult.range.upper - parseResult.range.lower
            if (parseResult.state == ParseState.Success) {
                // At least two successful parses are required before stopping
                successfulParses++
                status = parser.status
            }

            // An empty read means the queue is drained; status then holds the last successful
            // parse, or null if none succeeded.
            if (bytes.isEmpty() || (parsedByteCount == bytes.count() && successfulParses >= 2)) {
                break
            }
        }
        return status
    }

    private fun resetStatus(timeout: Int) {
        val printerSession = PrinterSession(this)

        // Reset the printer state, clearing any existing responses
        printerSession.clearPrinterState(timeout)
    }

    override fun purge() {
        // Upon `purge`, poll the status to clear any queued responses.
        // The parsed status is discarded.
        readStatus()
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        val stopwatch = Stopwatch()
        stopwatch.start()
        var status: StarPrinterStatus?

        while (true) {
            status = readStatus()
            // Stops on the first non-null status; with a timeout of zero or less, readStatus runs
            // exactly once before timing out.
            if (status != null || timeout <= stopwatch.elapsed()) {
                break
            }
            // Short pause between polls while the printer has nothing queued.
            Thread.sleep(10)
        }
        if (status == null) {
            val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
            Logger.newLogger(this).logInfo {
                Logger.formatError(exception)
            }
            throw exception
        }
        return status
    }

    override fun prepareStatus(timeout: Int) {
        resetStatus(timeout)
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus = requestStatus(timeout)
}
