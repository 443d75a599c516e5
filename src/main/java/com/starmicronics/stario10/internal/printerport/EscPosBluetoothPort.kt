package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.EmulationStatusParser
import com.starmicronics.stario10.internal.printercontrol.EscPosPrinterControl
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.util.PortCommandRunner

/**
 *  An implementation of [PrinterPort] used to interact with EscPos devices over a Bluetooth connection.
 */
internal class EscPosBluetoothPort(
    private val rawPort: BluetoothRawPort
) : BasePrinterPort(rawPort) {

    /**
     * Called from BasePrinterPort.reopen after the raw port is opened. It gets whatever is left of
     * the reopen timeout.
     */
    override fun sendControl(timeout: Int) {
        sendStatusControl(timeout)
    }

    override fun getRawPort(): BluetoothRawPort {
        return rawPort
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        // Stale input is discarded so that earlier bytes are not parsed as this status.
        // readStatusResponse skips the purge, so bytes already buffered are parsed.
        purge()

        return readStatusFromPort(rawPort, timeout)
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus {
        return readStatusFromPort(rawPort, timeout)
    }

    private fun sendStatusControl(timeout: Int) {
        EscPosPrinterControl(this)
            .execute(timeout)
    }

    /**
     * Status bytes are parsed with EmulationStatusParser, and the parser's status is returned after
     * PortCommandRunner completes.
     */
    private fun readStatusFromPort(port: RawPort, timeout: Int): StarPrinterStatus {
        val statusParser = EmulationStatusParser(emulation)

        PortCommandRunner.run(port, statusParser, timeout)

        return statusParser.status
    }
}
