/*
 * Gets the status of a USB raw port in one exchange on that port. requestStatus purges pending
 * input, then PortCommandRunner sends the status request and parses the reply with
 * EmulationStatusParser. readStatusResponse just calls requestStatus, and prepareStatus drains
 * earlier responses through a PrinterSession.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.CommandSet.StatusCommandSet
import com.starmicronics.stario10.internal.commandparser.EmulationStatusParser
import com.starmicronics.stario10.internal.printercontrol.PrinterSession
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.PortCommandRunner

/**
 * Implementation of [BasePrinterPort] intended for the [UsbRawPort].
 */
internal open class ControlledStatusPort(private val rawPort: UsbRawPort) : BasePrinterPort(rawPort) {

    private fun resetStatus(timeout: Int) {
        val printerSession = PrinterSession(this)

        // Reset status by performing a dummy drain() call, clearing any existing responses
        printerSession.drainResponses(timeout)
    }

    override fun getRawPort(): UsbRawPort = rawPort

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        purge()

        val responseParser = EmulationStatusParser(emulation)
        responseParser.bytes = StatusCommandSet.requestCommand().toList()

        // There is a single step, so the whole timeout goes to this run, with no stopwatch.
        PortCommandRunner.run(getRawPort(),responseParser,timeout)

        return responseParser.status
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus = requestStatus(timeout)

    override fun prepareStatus(timeout:Int) {
        // Any timeout given to prepareStatus limits only the drain.
        resetStatus(timeout)
    }
}
