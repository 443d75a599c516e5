package com.starmicronics.stario10.internal.util

/**
 * ASCII control characters used in printer commands and replies.
 */
internal enum class ControlCode(val byteValue: Byte) {
    NULL(0x00),
    LF(0x0A),
    CR(0x0D),
    ESC(0x1B),
    GS(0x1D),
}
