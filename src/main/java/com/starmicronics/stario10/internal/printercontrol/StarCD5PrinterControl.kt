/*
 * Writes print data to a StarCD5 port within one time budget passed to print. A port failure is
 * reported as a print timeout only when the budget has already run out. The printer and spool
 * timeout setters do nothing, so print's own argument is the only time limit.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.Stopwatch

internal class StarCD5PrinterControl(override val port: PrinterPort,
                                     override val isSpoolPrintSupported: Boolean = false,
                                     override val isStarConfigSupported: Boolean = false,
                                     override val isGetCommandAvailableInformationSupported: Boolean = false)
    : BasePrinterControl(port, isSpoolPrintSupported, isStarConfigSupported, isGetCommandAvailableInformationSupported) {

    override fun print(data: List<Byte>, timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        try {
            // The write gets the budget left after the stopwatch started, which here is nearly the
            // whole timeout.
            port.write(data, timeout - stopwatch.elapsed().toInt())
        } catch (e: StarIO10Exception) {
            // With timeout 5000, a failure after 5200 elapsed units becomes a PrintingTimeout
            // error, while one after 3000 is rethrown as is.
            if (stopwatch.elapsed().toInt() > timeout) {
                throw StarIO10UnprintableException(
                    message = StarIO10ErrorMessage.PrintTimedOut.errorText,
                    errorCode = StarIO10ErrorCode.PrintingTimeout
                ).also { exception -> Logger.newLogger(this).logInfo { Logger.formatError(exception) } }
            }
            // Failures within the budget keep their original type and error code.
            throw e.also { Logger.newLogger(this).logInfo { Logger.formatError(e) } }
        }
    }

    /**
     * The value is not sent to the device; print relies only on its timeout argument.
     */
    override fun setPrintTimeout(timeout: Int) {
        /* ignore */
    }

    override fun setSpoolTimeout(timeout: Int) {
        /* ignore */
    }
}
