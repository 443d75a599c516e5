/*
 * Connects Star printers over Bluetooth LE. Each status read purges pending input, then runs the
 * status request command through PortCommandRunner with a parser built for the current emulation.
 * readStatusResponse simply issues a new request.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.CommandSet
import com.starmicronics.stario10.internal.commandparser.EmulationStatusParser
import com.starmicronics.stario10.internal.printercontrol.PrinterSession
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.util.PortCommandRunner

/**
 *  An implementation of [PrinterPort] used to interact with printers over a Bluetooth Low Energy connection.
 */
internal class BluetoothLePort(
    private val rawPort: BluetoothLeRawPort
) : BasePrinterPort(rawPort) {

    /**
     * reopen calls this after opening the port. It drains pending responses through PrinterSession.
     */
    override fun sendControl(timeout: Int) {
        sendStatusControl(timeout)
    }

    override fun getRawPort(): BluetoothLeRawPort {
        return rawPort
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        // Discards whatever is already waiting, so that only the reply to this request reaches the
        // parser.
        purge()

        val emulationStatusParser = EmulationStatusParser(emulation)
        // The parser carries the status request command along with its parsing, and
        // PortCommandRunner is given the whole timeout.
        emulationStatusParser.bytes = CommandSet.StatusCommandSet.requestCommand().toList()

        PortCommandRunner.run(rawPort, emulationStatusParser, timeout)

        return emulationStatusParser.status
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus {
        // Reads no buffered reply. Every call sends a new request.
        return requestStatus(timeout)
    }

    private fun sendStatusControl(timeout: Int) {
        PrinterSession(this)
            .drainResponses(timeout)
    }
}
