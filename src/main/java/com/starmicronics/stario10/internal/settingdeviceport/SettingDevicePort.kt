package com.starmicronics.stario10.internal.settingdeviceport

import android.util.Range
import com.starmicronics.stario10.internal.rawport.RawPort

/**
 * A setting device's command channel over an opened raw port: commands go out with send and
 * replies come back in pieces through receive.
 */
internal interface SettingDevicePort {
    val rawPort: RawPort
    fun connect(timeout: Int)
    fun close()
    fun isOpen(): Boolean
    fun send(data: List<Byte>, timeout: Int)
    fun receive(size: Int): List<Byte>
    fun clear()
    fun readBytes(size: Int): List<Byte>
    fun readAvailable(size: Int): List<Byte>
    fun readRange(range: Range<Int>): List<Byte>
    fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte>
    fun writeBytes(data: List<Byte>, timeout: Int)
    fun flush()
    fun flushWithTimeout(timeout: Int)
    fun flushDevice(timeout: Int)
}
