/*
 * Provides the shared discovery flow for each interface-specific subclass on top of AbstractTask.
 * prepare checks availability and empties the list of found printers. execute runs the subclass's
 * search with a wrapping callback that drops repeated identifiers and any results arriving after
 * cancellation, and it launches each user notification in taskScope. The lock ties these checks to
 * stopDiscovery.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.AbstractTask
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.CancellationToken
import kotlinx.coroutines.launch

abstract class StarDeviceDiscoveryManagerImpl(
    val context: Context,
) : AbstractTask(), StarDeviceDiscoveryManager {
    /**
     * Discovery time is stored in the task's timeout, so setting either one changes both.
     */
    override var discoveryTime: Int
        get() = timeout
        set(value) {
            timeout = value
        }
    override var callback: StarDeviceDiscoveryManager.Callback? = null
    private val lock = Object()
    /**
     * Holds every printer reported during the current run so new identifiers can be matched
     * against it, and is cleared in prepare.
     */
    private val printers = ByteQueue<StarPrinter>()

    override fun startDiscovery() {
        Logger.newLogger(this).logInfo { "startDiscovery" }
        start()
    }

    override fun stopDiscovery() {
        Logger.newLogger(this).logInfo { "stopDiscovery" }
        // Because stopping holds the lock, it cannot run between the duplicate check, the add and
        // the launch in onPrinterFound.
        synchronized(lock) {
            stop()
        }
    }

    protected override fun prepare() {
        checkAvailability()
        printers.clear()
    }

    abstract fun checkAvailability()
    abstract suspend fun search(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken)

    protected override suspend fun execute(cancellationToken: CancellationToken) {
        search(
            object : StarDeviceDiscoveryManager.Callback {
                override fun onDiscoveryFinished() {
                    taskScope.launch { notifyDiscoveryFinished() }
                }
                override fun onPrinterFound(printer: StarPrinter) {
                    synchronized(lock) {
                        // A printer whose identifier was already reported in this run is ignored,
                        // for example the same bonded device seen again on a later polling pass.
                        if (containsPrinter(printer) || cancellationToken.isCancelled) return
                        printers.add(printer)
                        // The user callback is launched in taskScope rather than called from inside
                        // the search code.
                        taskScope.launch { notifyPrinterFound(printer) }
                    }
                }
            },
            cancellationToken = cancellationToken
        )
    }

    private fun knownPrinters(): Collection<StarPrinter> {
        return printers.items()
    }

    private fun notifyDiscoveryFinished() {
        // With no callback set, nothing is logged and nothing is called.
        callback?.let { Logger.newLogger(this).logInfo { "onDiscoveryFinished" } }
        callback?.onDiscoveryFinished()
    }

    private fun notifyPrinterFound(printer: StarPrinter) {
        callback?.let { Logger.newLogger(this).logInfo { "onPrinterFound: ${printer.connectionSettings.identifier}" } }
        callback?.onPrinterFound(printer)
    }

    private fun containsPrinter(printer: StarPrinter): Boolean =
        knownPrinters().any { it.connectionSettings.identifier == printer.connectionSettings.identifier }

    companion object {
        /**
         * True only when the identifier equals the marker literal, and a null identifier is
         * compared as an empty string.
         */
        fun isFirstFoundDevice(identifier: String?): Boolean =
            "FirstFoundDevice__DefinedByStar".compareTo(identifier ?: "") == 0
    }
}
