package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.EscPosResponseParser
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 * The control of a printer in ESC/POS emulation. A print fails before any data is sent when the
 * printer reports an error, and after the data it asks for the process ID response and checks the
 * status once more.
 */
internal open class EscPosPrinterControl(
    port: PrinterPort,
    isSpoolPrintSupported: Boolean = false,
    isStarConfigSupported: Boolean = false,
    isGetCommandAvailableInformationSupported: Boolean = false,
) : PrinterControl(port, isSpoolPrintSupported, isStarConfigSupported, isGetCommandAvailableInformationSupported) {

    /**
     * The port's control step: GS a 0Fh turns the automatic status on for drawer, offline, error
     * and paper changes.
     */
    fun execute(timeout: Int) {
        port.write(listOf(0x1D, 0x61, 0x0F), timeout)
    }

    override fun waitForPaperEject(timeout: Int) {
        checkStatus(port.getStatus(timeout))
    }

    override fun waitForPrintCompletion(timeout: Int) {
        val stopwatch = Stopwatch()
        port.write(EscPosResponseParser().bytes, timeout)
        checkStatus(port.getStatusResponse(timeout - stopwatch.elapsed().toInt()))
    }

    protected fun checkStatus(status: StarPrinterStatus) {
        if (status.hasError) {
            throw StarIO10UnprintableException(StarIO10ErrorMessage.DeviceHasError.errorText, StarIO10ErrorCode.DeviceHasError, status)
                .also { Logger.newLogger(this).logInfo { Logger.formatError(it) } }
        }
    }
}

/**
 * The control of an ESC/POS mobile printer, which answers status requests only: a print fails
 * before any data is sent when the printer reports an error.
 */
internal class EscPosMobilePrinterControl(
    port: PrinterPort,
    isSpoolPrintSupported: Boolean,
    isStarConfigSupported: Boolean,
    isGetCommandAvailableInformationSupported: Boolean,
) : EscPosPrinterControl(port, isSpoolPrintSupported, isStarConfigSupported, isGetCommandAvailableInformationSupported) {
    override fun waitForPrintCompletion(timeout: Int) {}
}
