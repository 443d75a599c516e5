package com.starmicronics.stario10.internal.util

import com.starmicronics.stario10.internal.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A background run on its own coroutine scope: prepare() runs on the caller's thread (so its
 * exceptions reach the caller), then execute() runs with a cancellation token. start() cancels
 * the token once timeout milliseconds have passed; startPolling() runs until stop(). cleanup()
 * runs when execute() has returned, however it ended; an exception from execute() is logged.
 */
abstract class AbstractTask {
    /** How long a run started by start() lasts, in milliseconds. */
    var timeout: Int = DEFAULT_TIMEOUT

    val taskScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private var job: Job? = null
    private var token: CancellationToken? = null

    val isActive: Boolean
        get() = job?.isActive == true

    /** True from stop() until the run has ended. */
    val isStopping: Boolean
        get() = isActive && token?.isCancelled == true

    fun start() {
        run(limited = true)
    }

    fun startPolling() {
        run(limited = false)
    }

    /**
     * Asks the run to end and returns at once; it may be called from inside execute().
     */
    fun stop() {
        token?.cancel()
    }

    @Synchronized
    private fun run(limited: Boolean) {
        prepare()
        token?.cancel()
        val cancellationToken = CancellationToken().apply { if (limited) cancelAfter(timeout) }
        token = cancellationToken
        // Started only once job is set, so the run sees isActive from its first step.
        job = taskScope.launch(start = CoroutineStart.LAZY) {
            try {
                execute(cancellationToken)
            } catch (e: Exception) {
                Logger.newLogger(this@AbstractTask).logInfo { Logger.formatError(e) }
            } finally {
                cleanup()
            }
        }.also { it.start() }
    }

    protected open fun prepare() {}

    protected open suspend fun execute(cancellationToken: CancellationToken) {}

    open fun cleanup() {}

    companion object {
        private const val DEFAULT_TIMEOUT = 10000
    }
}
