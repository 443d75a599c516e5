package com.starmicronics.stario10.internal.util

/**
 * Measures elapsed milliseconds on the monotonic clock. A new stopwatch is already running, so
 * callers may read elapsed() without calling start().
 */
internal class Stopwatch {
    private var startedAt = System.nanoTime()
    private var accumulatedNanos = 0L

    var isRunning: Boolean = true
        private set

    /**
     * Starts again from zero, whether or not the stopwatch was running.
     */
    fun start() {
        accumulatedNanos = 0L
        startedAt = System.nanoTime()
        isRunning = true
    }

    /**
     * Stops counting; the time measured so far is kept and resume() continues from it.
     */
    fun pause() {
        if (isRunning) {
            accumulatedNanos += System.nanoTime() - startedAt
            isRunning = false
        }
    }

    fun resume() {
        if (!isRunning) {
            startedAt = System.nanoTime()
            isRunning = true
        }
    }

    fun elapsed(): Long {
        val running = if (isRunning) System.nanoTime() - startedAt else 0L
        return (accumulatedNanos + running) / 1_000_000L
    }
}
