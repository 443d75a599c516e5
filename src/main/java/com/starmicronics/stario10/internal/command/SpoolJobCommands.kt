/*
 * Builds the three ESC GS ) space commands used for spooled printing. Type 48 carries the print
 * data with job settings and metadata, type 49 carries a job identifier, and type 50 carries a
 * data size. Each puts its encodeInt length right after the four-byte header, and its two-byte
 * values are written low byte first.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.internal.spooler.SpoolJobInfo
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.util.ObjectDumper

internal class SpoolJobCommands {
    class Factory {
        companion object {
            fun buildSpoolJobCommand(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobInfo): List<Byte> {
                val command = mutableListOf<Byte>()

                val commandHeader = listOf<Byte>(
                    ControlCode.ESC.byteValue,
                    ControlCode.GS.byteValue,
                    41, // )
                    32  // Space
                )
                val commandType = listOf<Byte>(
                    48 // 0
                )
                val retry = if (starSpoolJobSettings.isRetryEnabled) {
                    listOf<Byte>(1)
                } else {
                    listOf<Byte>(0)
                }
                // Low byte then high byte: a timeout of 10000 becomes 16, 39. Because toByte
                // truncates the high byte, only the timeout modulo 65536 survives.
                val timeout = listOf(
                    (starSpoolJobSettings.timeout % 256).toByte(),
                    (starSpoolJobSettings.timeout / 256).toByte()
                )
                // The note comes from the settings and the other fields come from additionalInfo,
                // so any note in additionalInfo is not sent.
                val spoolJobInfoJson = SpoolJobInfo(
                    note = starSpoolJobSettings.note,
                    appInfo = additionalInfo.appInfo,
                    hostModel = additionalInfo.hostModel,
                    hostOS = additionalInfo.hostOS,
                    hostIpAddress = additionalInfo.hostIpAddress
                ).toJson()
                val spoolJobInfo = spoolJobInfoJson.toByteArray().toList()
                // The JSON's UTF-8 byte count precedes it as two bytes, low byte first.
                val parameterData = listOf(
                    (spoolJobInfo.count() % 256).toByte(),
                    (spoolJobInfo.count() / 256).toByte()
                ) + spoolJobInfo
                // Counts everything after the length field: with 50 bytes of JSON and 100 bytes of
                // data, pL is 1 + 1 + 2 + 52 + 100 = 156.
                val pL = commandType.count() + retry.count() + timeout.count() + parameterData.count() + data.count()
                command.addAll(commandHeader +
                               ObjectDumper.DumpFormatter.encodeInt(pL) +
                               commandType +
                               retry +
                               timeout +
                               parameterData +
                               data)

                return command
            }

            // "jobId" is the identifier of the spooled print data.
            fun buildJobIdCommand(jobId: Int): List<Byte> {
                val command = mutableListOf<Byte>()

                val commandHeader = listOf<Byte>(
                    ControlCode.ESC.byteValue,
                    ControlCode.GS.byteValue,
                    41, // )
                    32  // Space
                )
                val commandType = listOf<Byte>(
                    49 // 1
                )
                // The job id is written as two bytes, low byte first, so pL is always 3; for
                // example 300 becomes 44, 1.
                val parameterData = listOf(
                    (jobId % 256).toByte(),
                    (jobId / 256).toByte()
                )
                val pL = commandType.count() + parameterData.count()
                command.addAll(commandHeader +
                               ObjectDumper.DumpFormatter.encodeInt(pL) +
                               commandType +
                               parameterData)

                return command
            }

            fun buildSpoolDataHeader(size: Int): List<Byte> {
                val command = mutableListOf<Byte>()

                val commandHeader = listOf<Byte>(
                    ControlCode.ESC.byteValue,
                    ControlCode.GS.byteValue,
                    41, // )
                    32  // Space
                )
                val commandType = listOf<Byte>(
                    50 // 2
                )
                // Sizes above 2000 are sent as 2000, so a size of 5000 becomes 208, 7. Smaller
                // sizes pass through unchanged, and pL is always 3.
                var sizeLimit = size

                if (sizeLimit > 2000) {
                    sizeLimit = 2000
                }
                val parameterData = listOf(
                    (sizeLimit % 256).toByte(),
                    (sizeLimit / 256).toByte()
                )
                val pL = commandType.count() + parameterData.count()
                command.addAll(commandHeader +
                               ObjectDumper.DumpFormatter.encodeInt(pL) +
                               commandType +
                               parameterData)

                return command
            }
        }
    }
}
