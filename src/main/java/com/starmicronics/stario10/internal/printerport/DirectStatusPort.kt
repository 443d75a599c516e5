/*
 * Gets the status of a direct USB raw port. requestStatus purges, sends the status request and
 * parses the reply with EmulationStatusParser through PortCommandRunner, using the whole timeout.
 * readStatusResponse calls requestStatus. The steps match ControlledStatusPort, except
 * prepareStatus does nothing here.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.CommandSet.StatusCommandSet
import com.starmicronics.stario10.internal.commandparser.EmulationStatusParser
import com.starmicronics.stario10.internal.rawport.UsbDirectRawPort
import com.starmicronics.stario10.internal.util.PortCommandRunner

/**
 * Implementation of [BasePrinterPort] intended for the [UsbDirectRawPort].
 */
internal open class DirectStatusPort(private val rawPort: UsbDirectRawPort) : BasePrinterPort(rawPort) {
    override fun getRawPort(): UsbDirectRawPort = rawPort

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        purge()

        val responseParser = EmulationStatusParser(emulation)
        responseParser.bytes = StatusCommandSet.requestCommand().toList()

        // If this run throws, no status is returned.
        PortCommandRunner.run(getRawPort(),responseParser,timeout)

        return responseParser.status
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus = requestStatus(timeout)

    override fun prepareStatus(timeout: Int) {
        // NOOP for UsbDirectRawPort
    }
}
