/*
 * Turns successive printer status snapshots into delegate callbacks and reports only changes. It
 * keeps the previous status. On the first update there is none, so the delegate gets one callback
 * from each pair (ready or error, paper empty or paper ready, cover opened or closed), plus
 * near-empty if that flag is set. It queues no bytes, always asks for status and accepts any reply
 * at once, so it never holds the monitor's read loop open. Communication failures go straight to
 * the delegate.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.log.Logger

internal class PrinterWrapper(private val delegate: PrinterDelegate?) : DelegateWrapper {
    private val noBytes = listOf<Byte>()

    /**
     * This is null until the first update. onStatusUpdate runs all checks against it and only then
     * replaces it.
     */
    private var lastStatus: StarPrinterStatus? = null

    /**
     * This is always the same empty list, so it adds nothing to the bytes the monitor writes.
     */
    override val pendingBytes: List<Byte>
        get() = noBytes

    override fun supportsStatus(): Boolean = true

    override fun onStatusUpdate(status: StarPrinterStatus) {
        val previousStatus = lastStatus

        checkError(previousStatus, status)
        checkPaperEmpty(previousStatus, status)
        checkPaperNearEmpty(previousStatus, status)
        checkCover(previousStatus, status)

        lastStatus = status
    }

    /**
     * Returns true at once, so the monitor drops this wrapper after the first read.
     */
    override fun handleResponse(response: List<Byte>): Boolean = true

    override fun handleException(exception: StarIO10Exception) {
        delegate?.let {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }

        delegate?.onCommunicationError(exception)
    }

    /**
     * Fires on the first update or when hasError flips. For example, false to true calls onError,
     * while true to true calls nothing.
     */
    private fun checkError(previousStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        if (previousStatus == null || previousStatus.hasError != nextStatus.hasError) {
            if (nextStatus.hasError) {
                notifyError()
            } else {
                notifyReady()
            }
        }
    }

    private fun checkPaperEmpty(previousStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        if (previousStatus == null || previousStatus.paperEmpty != nextStatus.paperEmpty) {
            if (nextStatus.paperEmpty) {
                notifyPaperEmpty()
            } else {
                notifyPaperReady()
            }
        }
    }

    /**
     * Reports only when the flag becomes set. Going from true to false gives no callback, unlike
     * the other checks.
     */
    private fun checkPaperNearEmpty(previousStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        if (
            (previousStatus == null || previousStatus.paperNearEmpty != nextStatus.paperNearEmpty) &&
            nextStatus.paperNearEmpty
        ) {
            notifyPaperNearEmpty()
        }
    }

    private fun checkCover(previousStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        if (previousStatus == null || previousStatus.coverOpen != nextStatus.coverOpen) {
            if (nextStatus.coverOpen) {
                notifyCoverOpened()
            } else {
                notifyCoverClosed()
            }
        }
    }

    /**
     * The log line is written only when a delegate exists, which is the same pattern the other
     * notify methods use.
     */
    private fun notifyReady() {
        delegate?.let {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }

        delegate?.onReady()
    }

    private fun notifyError() {
        delegate?.let {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }

        delegate?.onError()
    }

    private fun notifyPaperEmpty() {
        delegate?.let {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }

        delegate?.onPaperEmpty()
    }

    private fun notifyPaperReady() {
        delegate?.let {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }

        delegate?.onPaperReady()
    }

    private fun notifyPaperNearEmpty() {
        delegate?.let {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }

        delegate?.onPaperNearEmpty()
    }

    private fun notifyCoverOpened() {
        delegate?.let {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }

        delegate?.onCoverOpened()
    }

    private fun notifyCoverClosed() {
        delegate?.let {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }

        delegate?.onCoverClosed()
    }
}
