package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.EscPosMobileStatusParser
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.util.PortCommandRunner

/**
 *  An implementation of [PrinterPort] used to interact with EscPosMobile devices when connected over Bluetooth.
 *
 *  [sendControl] is a no-op, and [readStatusResponse] simply delegates to [requestStatus].
 */
internal class BluetoothMobilePort(
    private val rawPort: BluetoothRawPort
) : BasePrinterPort(rawPort) {

    /**
     * Sends no control commands, so reopen only opens the raw port.
     */
    override fun sendControl(timeout: Int) {
        // no-op
    }

    override fun getRawPort(): BluetoothRawPort {
        return rawPort
    }

    /**
     * Pending input is discarded before each read. Because readStatusResponse delegates here, it
     * purges too.
     */
    override fun requestStatus(timeout: Int): StarPrinterStatus {
        purge()

        val statusParser = EscPosMobileStatusParser()

        PortCommandRunner.run(rawPort, statusParser, timeout)

        return statusParser.status
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus {
        return requestStatus(timeout)
    }
}
