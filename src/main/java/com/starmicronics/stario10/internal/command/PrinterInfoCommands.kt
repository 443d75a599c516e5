package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class PrinterInfoCommands {
    class Factory {
        companion object {
            fun buildInfoRequest(): List<Byte> {
                return listOf<Byte>(
                    ControlCode.ESC.byteValue,
                    ControlCode.GS.byteValue,
                    41, // )
                    73, // I
                    1, 0, // pL pH
                    49 // m
                )
            }

            /**
             * The length counts the three fixed bytes 127, 0, 0 plus the wrapped command, so a
             * 10-byte command gives 13, encoded with encodeShort.
             */
            fun wrapCommand(command: List<Byte>): List<Byte> {
                return listOf<Byte>(
                    ControlCode.ESC.byteValue,
                    ControlCode.GS.byteValue,
                    41, // )
                    73  // I
                ) + ObjectDumper.DumpFormatter.encodeShort(command.size + 3) + listOf<Byte>(127, 0, 0) + command
            }
        }
    }
}
