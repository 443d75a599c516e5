package com.starmicronics.stario10.internal.util

import android.util.Range

/**
 * A thread-safe FIFO buffer: received bytes are appended by one thread and taken by another.
 * Ranges are index ranges from the head with an exclusive upper bound; indexes past the end are
 * cut to the items present, so a take may return fewer items than asked for.
 */
internal class ByteQueue<T> {
    private val queue = ArrayList<T>()

    @Synchronized
    fun add(item: T) {
        queue.add(item)
    }

    @Synchronized
    fun append(items: List<T>) {
        queue.addAll(items)
    }

    @Synchronized
    fun items(): List<T> = ArrayList(queue)

    @Synchronized
    fun size(): Int = queue.size

    @Synchronized
    fun clear() {
        queue.clear()
    }

    /** Removes and returns the first count items (or all there are). */
    fun take(count: Int): List<T> = take(Range(0, count.coerceAtLeast(0)))

    /** Removes and returns the items of range. */
    @Synchronized
    fun take(range: Range<Int>): List<T> {
        val slice = queue.subList(range.lower.coerceIn(0, queue.size), range.upper.coerceIn(0, queue.size))
        val taken = ArrayList(slice)
        slice.clear()
        return taken
    }

    /** Removes the items of range. */
    fun remove(range: Range<Int>) {
        take(range)
    }

    /** Returns the first count items (or all there are) and leaves them in the queue. */
    fun peek(count: Int): List<T> = peekRange(Range(0, count.coerceAtLeast(0)))

    @Synchronized
    fun peekRange(range: Range<Int>): List<T> =
        ArrayList(queue.subList(range.lower.coerceIn(0, queue.size), range.upper.coerceIn(0, queue.size)))
}
