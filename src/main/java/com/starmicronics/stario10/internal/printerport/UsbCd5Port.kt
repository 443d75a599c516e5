package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.UsbCd5StatusParser
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 *  An implementation of [PrinterPort] used to interact with CD5 devices over a USB connection.
 */
internal open class UsbCd5Port(
    private val rawPort: UsbRawPort
) : BasePrinterPort(rawPort) {

    /**
     * Sends no control commands, so flush only opens the raw port.
     */
    override fun sendControl(timeout: Int) {
        // no-op
    }

    override fun getRawPort(): UsbRawPort {
        return rawPort
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        val statusParser = UsbCd5StatusParser()
        val receivedBytes = mutableListOf<Byte>()
        val stopwatch = Stopwatch().also { it.start() }
        var status: StarPrinterStatus? = null

        // Always makes five polls, 10 ms apart, even after a success. A later successful parse
        // replaces an earlier one.
        repeat(5) {
            receivedBytes.addAll(rawPort.available(1024))

            if (receivedBytes.isNotEmpty()) {
                val result = statusParser.parse(receivedBytes, receivedBytes.size)
                if (result.state == ParseState.Success) {
                    status = statusParser.status
                }
            }

            // Each poll's bytes are parsed alone and then dropped, so a reply split across two
            // polls is never joined.
            receivedBytes.clear()

            // Checked after every poll. Exceeding the timeout throws RequestTimedOut even if a
            // status was already parsed.
            if (timeout < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }

                throw exception
            }

            Thread.sleep(10)
        }

        // Reached only when none of the five polls parsed successfully.
        return status ?: run {
            val exception = StarIO10CommunicationException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }

            throw exception
        }
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus {
        return requestStatus(timeout)
    }
}
