/*
 * Polls a printer port over and over while holding a shared mutex, so that no other holder of that
 * mutex can run during a poll cycle. Each cycle gathers the non-null delegate wrappers. It asks
 * the port for status if any wrapper wants status, and otherwise purges the port. It then writes
 * the bytes the wrappers queued and reads replies into one growing buffer until every wrapper has
 * taken its reply or the cycle's time runs out. Any exception in a cycle goes to every wrapper and
 * to the status listener, and then the monitor stops.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.Stopwatch
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MutexPrinterMonitor(mutex: Mutex) : DeviceMonitor(mutex) {
    private fun delegateWrappers(): List<DelegateWrapper> =
        listOf(printerWrapper, drawerWrapper, inputWrapper, displayWrapper).filterNotNull()

    /**
     * Runs until cancelled. The 500 ms pause sits outside the lock, so other users of the mutex
     * can get it between cycles. If there is no port, it logs and returns without polling.
     */
    override suspend fun execute(cancellationToken: CancellationToken) {
        val printerPort = printerPort ?: run {
            Logger.newLogger(this).logInfo { StarIO10ErrorMessage.describeUnexpectedState() }

            return
        }

        // This is one budget for the whole cycle, shared by getStatus, write and read, and each
        // step gets only what is left. For example, if getStatus took 3000 ms, the write gets 7000
        // ms.
        @Suppress("MagicNumber")
        val timeoutMilliseconds = 10000

        // The do-while tests cancellation only after a cycle, so this check stops an
        // already-cancelled token from running one poll.
        if (cancellationToken.isCancelled) {
            return
        }

        do {
            mutex.withLock {
                poll(printerPort, timeoutMilliseconds)
            }

            delay(500L)
        } while (!cancellationToken.isCancelled)
    }

    override fun connect() {
        startPolling()
    }

    override fun disconnect() {
        stop()
    }

    override fun cleanup() {}

    private fun poll(printerPort: PrinterPort, timeoutMilliseconds: Int) {
        try {
            val stopwatch = Stopwatch()

            stopwatch.start()

            val wrappers = delegateWrappers()

            if (wrappers.isEmpty()) {
                return
            }

            val bytesToSend = mutableListOf<Byte>()
            // This is true if at least one wrapper supports status, so a single status request
            // serves all of them.
            var sendStatusCommand = false

            wrappers.forEach { wrapper ->
                sendStatusCommand = sendStatusCommand or wrapper.supportsStatus()

                bytesToSend.addAll(wrapper.pendingBytes)
            }

            if (sendStatusCommand) {
                val status = printerPort.getStatus(timeoutMilliseconds - stopwatch.elapsed().toInt())

                wrappers.forEach { wrapper ->
                    if (!isActive || isStopping) {
                        return
                    }

                    wrapper.onStatusUpdate(status)
                }
            } else {
                printerPort.purge()
            }

            if (bytesToSend.isNotEmpty()) {
                printerPort.write(data = bytesToSend, timeoutMilliseconds = timeoutMilliseconds - stopwatch.elapsed().toInt())

                val accumulation = mutableListOf<Byte>()

                // Wrappers leave this list once they accept a reply, and the loop stops when it is
                // empty.
                val remainingWrappers = mutableListOf<DelegateWrapper>().apply {
                    addAll(wrappers)
                }

                do {
                    // Reads add to the buffer and never replace it, so each wrapper sees
                    // everything read so far in this cycle.
                    accumulation.addAll(printerPort.read(1024))

                    // Iterates over an array copy because the loop removes wrappers from the list
                    // it walks.
                    for (wrapper in remainingWrappers.toTypedArray()) {
                        if (!isActive || isStopping) {
                            return
                        }

                        if (wrapper.handleResponse(accumulation)) {
                            remainingWrappers.remove(wrapper)
                        }
                    }
                } while (remainingWrappers.isNotEmpty() && timeoutMilliseconds >= stopwatch.elapsed())
            }
        } catch (exception: Exception) {
            // StarIO10Exception is passed on as it is. Any other exception is swapped for a
            // generic unknown-state exception and logged, so delegates only ever get
            // StarIO10Exception types.
            if (exception is StarIO10Exception) {
                printerWrapper?.handleException(exception)
                drawerWrapper?.handleException(exception)
                inputWrapper?.handleException(exception)

                displayWrapper?.handleException(exception)
                statusListener?.onCommunicationError(exception)
            } else {
                val fallbackException = StarIO10UnknownException(
                    StarIO10ErrorMessage.describeUnexpectedState(),
                )

                Logger.newLogger(this).logInfo {
                    Logger.formatError(fallbackException)
                }

                printerWrapper?.handleException(fallbackException)
                drawerWrapper?.handleException(fallbackException)
                inputWrapper?.handleException(fallbackException)

                displayWrapper?.handleException(fallbackException)
                statusListener?.onCommunicationError(fallbackException)
            }

            // After any failure the monitor stops, so a broken port is not polled again.
            stop()
        }
    }
}
