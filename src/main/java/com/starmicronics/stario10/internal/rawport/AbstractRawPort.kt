/*
 * Implements the open and close state and the guard checks shared by raw ports, while subclasses
 * supply discovery, connection, transfer and teardown through abstract hooks. isOpened is the
 * shared state: each public transfer method first logs and throws an invalid-operation error when
 * the port is not open, then delegates to a hook such as readRange, readUpTo, readChunk or
 * writeInternal. Opening runs checkHostState, then discover, then connect, and splits one timeout
 * across them. Closing calls disconnect and clears the flag. The blocking read and discard are
 * built by polling available, so they depend only on what readChunk returns.
 */
package com.starmicronics.stario10.internal.rawport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.Stopwatch

abstract class AbstractRawPort(
    override val identifier: String,
) : RawPort {

    /**
     * In this class it becomes true at the end of a successful open and false in close, and every
     * guarded method reads it.
     */
    override var isOpened = false

    abstract fun readRange(range: Range<Int>): List<Byte>

    abstract fun writeInternal(data: List<Byte>, timeoutInMilliseconds: Int)

    abstract fun discover(timeoutInMilliseconds: Int)

    abstract override val identifiers: List<String>

    abstract fun connect(timeoutInMilliseconds: Int)

    abstract fun readChunk(size: Int): List<Byte>

    abstract fun checkHostState()

    abstract fun readUpTo(size: Int): List<Byte>

    abstract fun disconnect()

    protected fun isFirstFoundDevice(identifier: String?) =
        "FirstFoundDevice__DefinedByStar".compareTo(identifier ?: "") == 0

    override fun close() {
        if (!isOpened) {
            val exception = StarIO10InvalidOperationException(
                StarIO10ErrorMessage.NotOpened.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        // If disconnect throws, isOpened stays true, so close can be called again.
        disconnect()
        isOpened = false
    }

    /**
     * The host check runs before discovery, so an unusable host fails before any search starts.
     * This method neither connects nor sets isOpened; open calls it and then connect.
     */
    final override fun beginOpen(timeoutInMilliseconds: Int) {
        if (isOpened) {
            val exception = StarIO10InvalidOperationException(
                StarIO10ErrorMessage.AlreadyOpened.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        checkHostState()
        discover(timeoutInMilliseconds)
    }

    override fun getName(): String {
        return this.identifier
    }

    override fun read(range: Range<Int>): List<Byte> {
        if (!isOpened) {
            val exception = StarIO10InvalidOperationException(
                StarIO10ErrorMessage.NotOpened.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        return readRange(range)
    }

    /**
     * One timeout is shared by all steps, and each step gets whatever is left. For example, with
     * 5000 ms, if discovery takes 1200 ms then connect gets 3800 ms. A budget that has already
     * gone negative is passed on unchanged.
     */
    final override fun open(timeoutInMilliseconds: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        if (isOpened) {
            val exception = StarIO10InvalidOperationException(
                StarIO10ErrorMessage.AlreadyOpened.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        val remainingTimeoutInMilliseconds = timeoutInMilliseconds - stopwatch.elapsed().toInt()
        beginOpen(remainingTimeoutInMilliseconds)
        connect(timeoutInMilliseconds - stopwatch.elapsed().toInt())
        // Set only after connect returns, so a throw during open leaves the port closed and
        // open can be called again.
        isOpened = true
    }

    override fun read(maxSize: Int): List<Byte> {
        if (!isOpened) {
            val exception = StarIO10InvalidOperationException(
                StarIO10ErrorMessage.NotOpened.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        return readUpTo(maxSize)
    }

    override fun available(maxSize: Int): List<Byte> {
        if (!isOpened) {
            val exception = StarIO10InvalidOperationException(
                StarIO10ErrorMessage.NotOpened.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        return readChunk(maxSize)
    }

    override fun read(size: Int, timeoutInMilliseconds: Int): List<Byte> {
        if (!isOpened) {
            val exception = StarIO10InvalidOperationException(
                StarIO10ErrorMessage.NotOpened.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        // The host state is checked once before polling, not on each pass.
        checkHostState()
        val result = ArrayList<Byte>()
        val stopwatch = Stopwatch()
        stopwatch.start()
        // Each pass asks available only for the bytes still missing. With size 10 and a first
        // chunk of 4, the next pass asks for 6.
        while (true) {
            result.addAll(available(size - result.size))
            if (result.size == size) {
                break
            }
            // The timeout is tested only after a read attempt, so at least one attempt is made
            // even with a zero or negative timeout. Bytes collected so far are dropped when it
            // throws.
            if (timeoutInMilliseconds < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException(
                    StarIO10ErrorMessage.RequestTimedOut.errorText
                )
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }
                throw exception
            }
            // The stopwatch keeps running through this pause, so each pause counts toward the
            // timeout.
            Thread.sleep(10)
        }
        return result
    }

    override fun discard() {
        if (!isOpened) {
            val exception = StarIO10InvalidOperationException(
                StarIO10ErrorMessage.NotOpened.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        // Drains in batches of up to 1024 bytes and stops at the first empty batch.
        while (available(1024).isNotEmpty()) {
            // Keep reading until the buffer is empty
        }
    }

    override fun write(data: List<Byte>, timeoutInMilliseconds: Int) {
        if (!isOpened) {
            val exception = StarIO10InvalidOperationException(
                StarIO10ErrorMessage.NotOpened.errorText
            )
            Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            throw exception
        }
        // The host state is checked again on every write, so a host that became unusable after
        // open fails with that check's exception before any data is sent.
        checkHostState()
        writeInternal(data, timeoutInMilliseconds)
    }

    /**
     * Ports match when their interface types are equal and at least one identifier is shared. For
     * example, identifier lists [A, X] and [B, X] match through X.
     */
    override fun isSameDevice(port: RawPort): Boolean {
        if (this.interfaceType != port.interfaceType) {
            return false
        }

        return identifiers.any { identifier ->
            identifier in port.identifiers
        }
    }
}
