/*
 * Reads the Security value from a "key = value" reply and maps it onto WLanSecurityType, with the
 * command bytes defaulting to the security query from WLanCommands. Until the reply ends in OK CR
 * LF, parse returns Incomplete. A finished reply with no Security line, or an empty one, gives
 * Failure and leaves securityType unchanged. Otherwise securityType is set and parse returns
 * Success.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.Parser
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.wlansetting.command.WLanCommands
import com.starmicronics.stario10.wlansetting.WLanSecurityType

internal class SecurityTypeParser : Parser {
    private var commandBytes: List<Byte> =
        WLanCommands.Commands.buildSecurityQuery()

    var securityType: WLanSecurityType = WLanSecurityType.Unknown
        private set

    fun setCommandBytes(bytes: List<Byte>) {
        commandBytes = bytes
    }

    override val bytes: List<Byte> get() {
        return commandBytes
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 6) {
            return ParseResult(ParseState.Incomplete)
        }

        // Only the four bytes before length are checked for OK CR LF, while the decode below uses
        // the whole list.
        if (data[length - 4] == 'O'.code.toByte() &&
            data[length - 3] == 'K'.code.toByte() &&
            data[length - 2] == ControlCode.CR.byteValue &&
            data[length - 1] == ControlCode.LF.byteValue
        ) {
            val decodedText = String(data.toByteArray())

            val lines = decodedText.split("\r\n").filter { it.isNotEmpty() }

            var securityTypeMap = mutableMapOf<String, String>()

            for (line in lines) {
                // With no limit, a line holding " = " twice splits into three parts and is
                // dropped, so "Security = A = B" never reaches the map.
                val lineValue = line.split(" = ")
                if (lineValue.count() == 2) {
                    securityTypeMap[lineValue[0]] = lineValue[1]
                }
            }

            val rawSecurityType = securityTypeMap[SECURITY_KEY] ?: ""

            if (rawSecurityType.isEmpty()) {
                return ParseResult(ParseState.Failure)
            }

            // Matching is exact and case-sensitive. "WPA2-PSK" gives WPA2Personal, while
            // "wpa2-psk" or any other text gives Unknown and still counts as Success.
            securityType = when (rawSecurityType) {
                OPEN_VALUE -> WLanSecurityType.Open
                WPA_PSK_VALUE -> WLanSecurityType.WPAPersonal
                WPA2_PSK_VALUE -> WLanSecurityType.WPA2Personal
                WPA3_SAE_VALUE -> WLanSecurityType.WPA3SAE
                AUTO_VALUE -> WLanSecurityType.Auto
                else -> WLanSecurityType.Unknown
            }

            return ParseResult(ParseState.Success)
        }
        return ParseResult(ParseState.Incomplete)
    }

    companion object {
        private const val SECURITY_KEY = "Security"
        private const val OPEN_VALUE = "OPEN"
        private const val WPA_PSK_VALUE = "WPA-PSK"
        private const val WPA2_PSK_VALUE = "WPA2-PSK"
        private const val WPA3_SAE_VALUE = "WPA3-SAE"
        private const val AUTO_VALUE = "AUTO"
    }
}
