/*
 * Builds ESC GS ) byte commands that send a configuration string or a password to the printer,
 * each framed with a length field that counts a type byte plus the payload.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class ConfigCommands {
    class Factory {
        companion object {
            fun buildConfigCommand(starConfig: String): List<Byte> {
                val configList = starConfig.toByteArray().toList()
                val configSize = configList.size

                // The length passed to encodeInt counts the type byte 48 plus the UTF-8 payload,
                // so a config string of 20 bytes gives 21.
                return listOf<Byte>(
                    ControlCode.ESC.byteValue,
                    ControlCode.GS.byteValue,
                    41, // )
                    35  // #
                ) +
                ObjectDumper.DumpFormatter.encodeInt(configSize + 1) +
                listOf<Byte>(48) + // m
                configList
            }

            /**
             * area.byteValue fills the function byte where buildConfigCommand uses a fixed 35. A
             * null or empty password yields a length of 1 that covers only the type byte; for
             * example "1234" gives 5 and null gives 1.
             */
            fun buildPasswordCommand(area: PrintArea, password: String?): List<Byte> {
                var command = listOf<Byte>(
                    ControlCode.ESC.byteValue,
                    ControlCode.GS.byteValue,
                    41, // )
                    area.byteValue
                )

                val commandType: Byte = 49 // m

                if (password != null && password.isNotEmpty()) {
                    val passwordList = password.toByteArray().toList()
                    val passwordSize = passwordList.size

                    command += ObjectDumper.DumpFormatter.encodeInt(passwordSize + 1) + commandType + passwordList
                } else {
                    command += ObjectDumper.DumpFormatter.encodeInt(1) + commandType
                }

                return command
            }
        }
    }
}
