package com.starmicronics.stario10.internal.util

/**
 * Cancelled on request, or once the time given to cancelAfter has passed. Loops poll
 * isCancelled, so the token needs no thread of its own.
 */
class CancellationToken {
    @Volatile
    private var cancelled = false

    @Volatile
    private var deadlineNanos: Long? = null

    val isCancelled: Boolean
        get() = cancelled || deadlineNanos?.let { System.nanoTime() - it >= 0 } == true

    fun cancel() {
        cancelled = true
    }

    fun cancelAfter(milliseconds: Int) {
        deadlineNanos = System.nanoTime() + milliseconds * 1_000_000L
    }
}
