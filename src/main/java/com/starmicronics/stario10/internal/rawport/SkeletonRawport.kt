package com.starmicronics.stario10.internal.rawport
import android.content.Context
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.internal.printerinformation.NicInformation

interface RawPort {
    val identifier: String
    val identifiers: List<String>
    val interfaceType: InterfaceType
    var isOpened: Boolean
    fun interfaceType(): InterfaceType = interfaceType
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
    fun isSameTarget(port: RawPort): Boolean = isSameDevice(port)
    fun readAvailable(size: Int): List<Byte> = available(size)
    fun readImmediate(size: Int): List<Byte> = read(size)
    fun readBytes(size: Int): List<Byte> = read(size)
    fun discardInput() = discard()
    fun flush() { TODO() }
    fun flushWithTimeout(timeout: Int) { TODO() }
    fun writeBytes(data: List<Byte>, timeout: Int) = write(data, timeout)
    fun isOpen(): Boolean = isOpened
    fun getIpAddress(): String? = null
}
internal enum class RawPortTarget { Print, SettingDevice }
enum class BluetoothLeService { PrintService, ATService }

internal class LanPort(identifier: String, val port: Int = 9100, val subIdentifiers: List<String>? = null) : AbstractRawPort(identifier) {
    var nicInformation: NicInformation? = null
    var settings: Any? = null
    fun host(): String = TODO()
    fun connect(timeout: Int) { TODO() }
    override val interfaceType: InterfaceType get() = InterfaceType.Lan
    override val identifiers: List<String> get() = TODO()
    override fun readRange(range: Range<Int>): List<Byte> = TODO(); override fun writeInternal(data: List<Byte>, timeoutInMilliseconds: Int) = TODO()
    override fun discover(timeoutInMilliseconds: Int) = TODO(); override fun connectGatt(timeoutInMilliseconds: Int) = TODO()
    override fun readChunk(number: Int): List<Byte> = TODO(); override fun checkHostState() = TODO(); override fun readUpTo(number: Int): List<Byte> = TODO()
    override fun disconnect() = TODO()
}

