package com.starmicronics.stario10.internal.util

/**
 * The bits of one status byte; masks come from the companion (bit0() is 0x01 ... bit7() is 0x80).
 */
internal class ByteBits(val value: Byte) {
    fun isSet(mask: Int): Boolean = intValue() and mask != 0

    /** Only the bits of mask kept, still in their places. */
    fun masked(mask: Int): ByteBits = ByteBits((intValue() and mask).toByte())

    fun intValue(): Int = value.toInt() and 0xFF

    companion object {
        fun bit0() = 0x01
        fun bit1() = 0x02
        fun bit2() = 0x04
        fun bit3() = 0x08
        fun bit4() = 0x10
        fun bit5() = 0x20
        fun bit6() = 0x40
        fun bit7() = 0x80
    }
}
