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
     * Sends no control commands, so reopen only opens the raw port.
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

        // Makes up to five polls, 10 ms apart, and returns the first status parsed. Bytes are
        // kept across polls until they parse, so a reply split across two polls is joined.
        repeat(5) {
            receivedBytes.addAll(rawPort.available(1024))

            if (receivedBytes.isNotEmpty()) {
                val result = statusParser.parse(receivedBytes, receivedBytes.size)
                if (result.state == ParseState.Success) {
                    return statusParser.status
                }
            }

            // Checked after every poll without a status.
            if (timeout < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }

                throw exception
            }

            Thread.sleep(10)
        }

        // Reached only when none of the five polls parsed successfully.
        val exception = StarIO10CommunicationException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
        Logger.newLogger(this).logInfo { Logger.formatError(exception) }

        throw exception
    }

    override fun readStatusResponse(timeout: Int): StarPrinterStatus {
        return requestStatus(timeout)
    }
}
