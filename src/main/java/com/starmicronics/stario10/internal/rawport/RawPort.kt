package com.starmicronics.stario10.internal.rawport

import android.util.Range
import com.starmicronics.stario10.InterfaceType

/**
 * One connection to a device over one interface. AbstractRawPort implements it; the reads take the
 * bytes they return out of the port's input.
 */
interface RawPort {
    val identifier: String
    val identifiers: List<String>
    val interfaceType: InterfaceType
    var isOpened: Boolean
    fun beginOpen(timeoutInMilliseconds: Int)
    fun open(timeoutInMilliseconds: Int)
    fun close()
    fun getName(): String
    fun read(range: Range<Int>): List<Byte>
    fun read(maxSize: Int): List<Byte>
    fun read(size: Int, timeoutInMilliseconds: Int): List<Byte>
    fun available(maxSize: Int): List<Byte>
    fun discard()
    fun write(data: List<Byte>, timeoutInMilliseconds: Int)
    fun isSameDevice(port: RawPort): Boolean

    /**
     * The host's own address on the connection to the device, for interfaces that have one.
     */
    fun getIpAddress(): String? = null
}

internal enum class RawPortTarget { Print, SettingDevice }

enum class BluetoothLeService { PrintService, ATService }
