/*
 * Forwards the raw I/O parts of PrinterPort (open, close, reads, writes, purge) to the wrapped
 * RawPort, and leaves status handling to subclasses through requestStatus and readStatusResponse.
 * getStatus and getStatusResponse call those hooks and log each status they return. reopen opens
 * the raw port and then hands what is left of the same timeout to the subclass's sendControl.
 */
package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 *  An abstract implementation of [PrinterPort], it is responsible for implementing all parts of
 *  the [PrinterPort] interface that involve direct interaction with the underlying raw port.
 *
 *  The methods [requestStatus] and [readStatusResponse] must still be implemented by subclasses.
 *  Additionally, implementers will need to override the [sendControl] method for sending any additional
 *  control commands with the raw port.
 */
internal abstract class BasePrinterPort(
    private val rawPort: RawPort
) : PrinterPort {

    /**
     * Starts as Unknown. PrinterPortFactory.createPort sets it right after building the port, and
     * subclasses read it when they build status parsers.
     */
    override var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown

    override fun close() {
        rawPort.close()
    }

    override fun isOpen(): Boolean {
        return rawPort.isOpened
    }

    /**
     * Gets a status from the subclass hook and logs it before returning it.
     */
    override fun getStatus(timeout: Int): StarPrinterStatus {
        val status = requestStatus(timeout)

        Logger.newLogger(this).logInfo { Logger.formatStatus(status) }

        return status
    }

    override fun readBytesInRange(range: Range<Int>): List<Byte> {
        return rawPort.read(range)
    }

    override fun readBytes(size: Int): List<Byte> {
        return rawPort.available(size)
    }

    override fun reopen(timeout: Int) {
        // Both steps are timed by one stopwatch, so they share a single budget. With timeout 3000
        // and an open that takes 1200, sendControl is given 1800.
        val stopwatch = Stopwatch().also { it.start() }

        rawPort.open(timeout - stopwatch.elapsed().toInt())
        sendControl(timeout - stopwatch.elapsed().toInt())
    }

    override fun getStatusResponse(timeout: Int): StarPrinterStatus {
        val status = readStatusResponse(timeout)

        Logger.newLogger(this).logInfo { Logger.formatStatus(status) }

        return status
    }

    override fun readBytesBlocking(amount: Int): List<Byte> {
        return rawPort.read(amount)
    }

    override fun readExactly(amount: Int, timeout: Int): List<Byte> {
        val result = mutableListOf<Byte>()
        val stopwatch = Stopwatch().also { it.start() }

        // Each poll asks readBytes only for the bytes still missing, until amount is reached. For
        // amount 4, a poll that yields 3 makes the next poll ask for 1. The first poll always
        // runs, even with timeout 0.
        do {
            val bytes = readBytes(amount - result.size)
            result.addAll(bytes)

            if (result.size == amount) {
                return result
            }

            // Checked only after a poll falls short, and it throws only once elapsed time is
            // strictly past timeout.
            if (timeout < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }

                throw exception
            }

            Thread.sleep(10)
        } while (true)
    }

    override fun purge() {
        rawPort.discard()
    }

    override fun write(bytes: List<Byte>, timeout: Int) {
        rawPort.write(bytes, timeout)
    }

    protected abstract fun requestStatus(timeout: Int): StarPrinterStatus

    protected abstract fun readStatusResponse(timeout: Int): StarPrinterStatus

    override fun getRawPort(): RawPort {
        return rawPort
    }
}
