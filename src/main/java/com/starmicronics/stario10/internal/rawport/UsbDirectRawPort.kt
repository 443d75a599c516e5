package com.starmicronics.stario10.internal.rawport

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.util.Range
import com.starmicronics.stario10.InterfaceType

class UsbDirectRawPort internal constructor(identifier: String, context: Context) : AbstractRawPort(identifier) {
    var accessory: UsbAccessory? = null
    fun setDevice(accessory: UsbAccessory) { this.accessory = accessory }
    override val interfaceType: InterfaceType get() = InterfaceType.Usb
    override val identifiers: List<String> get() = TODO()
    override fun readRange(range: Range<Int>): List<Byte> = TODO(); override fun writeInternal(data: List<Byte>, timeoutInMilliseconds: Int) = TODO()
    override fun discover(timeoutInMilliseconds: Int) = TODO(); override fun connectGatt(timeoutInMilliseconds: Int) = TODO()
    override fun readChunk(number: Int): List<Byte> = TODO(); override fun checkHostState() = TODO(); override fun readUpTo(number: Int): List<Byte> = TODO()
    override fun disconnect() = TODO()
}
