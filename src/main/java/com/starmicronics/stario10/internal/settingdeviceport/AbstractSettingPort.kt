package com.starmicronics.stario10.internal.settingdeviceport

import android.util.Range

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.util.Stopwatch

internal abstract class AbstractSettingPort (override val rawPort: RawPort) : SettingDevicePort {
    override fun readBytes(size: Int) = rawPort.read(size)

    override fun readAvailable(size: Int) = rawPort.available(size)

    override fun flush() = rawPort.discard()

    override fun flushWithTimeout(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        rawPort.discard()
        flushDevice(timeout - stopwatch.elapsed().toInt())
    }

    override fun readRange(range: Range<Int>) = rawPort.read(range)

    override fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte> {
        val result = mutableListOf<Byte>()
        val stopwatch = Stopwatch()
        stopwatch.start()
        while (true) {
            result.addAll(readAvailable(size - result.size))

            if (result.size == size) {
                break
            }

            if (timeout < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }
                throw exception
            }

            Thread.sleep(10)
        }

        return result
    }

    override fun close() = rawPort.close()

    override fun writeBytes(data: List<Byte>, timeout: Int) = rawPort.write(data, timeout)

    override fun isOpen(): Boolean = rawPort.isOpened
}
