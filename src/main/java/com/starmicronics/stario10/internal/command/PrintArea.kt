package com.starmicronics.stario10.internal.command

/**
 * The configuration area that ConfigCommands.buildPasswordCommand reads: the settings in use
 * (ESC GS ) $) or the factory settings (ESC GS ) %). Setting a configuration is ESC GS ) #.
 */
enum class PrintArea(val byteValue: Byte) {
    User(0x24),
    Factory(0x25),
}
