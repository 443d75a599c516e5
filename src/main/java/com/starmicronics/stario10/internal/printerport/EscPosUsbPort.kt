/*
 * Connects EscPos printers over USB. Both status paths parse with EmulationStatusParser through
 * PortCommandRunner, but only requestStatus purges first, so readStatusResponse can take a reply
 * that is already waiting. sendControl runs EscPosPrinterControl.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.EmulationStatusParser
import com.starmicronics.stario10.internal.printercontrol.EscPosPrinterControl
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.PortCommandRunner

/**
 *  An implementation of [PrinterPort] used to interact with EscPos devices over a USB connection.
 */
internal class EscPosUsbPort(
    private val rawPort: UsbRawPort
) : BasePrinterPort(rawPort) {

    override fun sendControl(timeout: Int) {
        sendStatusControl(timeout)
    }

    override fun getRawPort(): UsbRawPort {
        return rawPort
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        // Empties pending input before reading, unlike readStatusResponse.
        purge()

        return readStatusFromPort(rawPort, timeout)
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus {
        // Does not purge, so bytes already queued are parsed.
        return readStatusFromPort(rawPort, timeout)
    }

    private fun sendStatusControl(timeout: Int) {
        EscPosPrinterControl(this)
            .execute(timeout)
    }

    /**
     * Parses with EmulationStatusParser and returns the parser's status after PortCommandRunner
     * completes.
     */
    private fun readStatusFromPort(port: RawPort, timeout: Int): StarPrinterStatus {
        // Unlike the Bluetooth Star ports, no request bytes are attached to the parser. It uses
        // the emulation the factory set.
        val statusParser = EmulationStatusParser(emulation)

        PortCommandRunner.run(port, statusParser, timeout)

        return statusParser.status
    }
}
