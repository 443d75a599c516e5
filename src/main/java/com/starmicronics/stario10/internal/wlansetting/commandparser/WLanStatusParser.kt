/*
 * Reads a status reply of "key: value" lines ending in OK CR LF into three hidden flags and an
 * RSSI figure, with the default command bytes taken from the status query in WLanCommands. parse
 * returns Incomplete until the terminator arrives, then Success whatever lines were found. Each
 * flag is set only when its value is exactly pass. parse never sets a flag back to false, so a
 * true value stays across later calls on the same instance.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.Parser
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.wlansetting.command.WLanCommands

internal class WLanStatusParser : Parser {
    private var commandBytes: List<Byte> =
        WLanCommands.Commands.buildStatusQuery()

    var ssidHidden: Boolean = false
        private set
    /**
     * Holds -127 until a reply carries a readable RSSI line, and a missing or unreadable line
     * keeps the previous value.
     */
    var rssi: Int = -127
        private set
    var securityTypeHidden: Boolean = false
        private set
    var keyHidden: Boolean = false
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

        if (data[length - 4] == 'O'.code.toByte() &&
            data[length - 3] == 'K'.code.toByte() &&
            data[length - 2] == ControlCode.CR.byteValue &&
            data[length - 1] == ControlCode.LF.byteValue
        ) {
            val decodedText = String(data.toByteArray())

            val lines = decodedText.split("\r\n").filter { it.isNotEmpty() }

            var wLanStatusLineMap = mutableMapOf<String, String>()

            for (line in lines) {
                // The separator here is colon-space, not " = ". With no limit, a value containing
                // ": " splits into three parts and that line is dropped.
                val lineValue = line.split(": ")
                if (lineValue.count() == 2) {
                    wLanStatusLineMap[lineValue[0]] = lineValue[1]
                }
            }

            val rawSsid = wLanStatusLineMap[SSID_KEY] ?: ""

            if (rawSsid == PASS_VALUE) {
                ssidHidden = true
            }

            val rawSecurityType = wLanStatusLineMap[SECURITY_TYPE_KEY] ?: ""

            if (rawSecurityType == PASS_VALUE) {
                securityTypeHidden = true
            }

            val rawSecurityKey = wLanStatusLineMap[SECURITY_KEY_KEY] ?: ""

            if (rawSecurityKey == PASS_VALUE) {
                keyHidden = true
            }

            val rawRssi = wLanStatusLineMap[RSSI_KEY] ?: ""

            if (rawRssi.isNotEmpty()) {
                // For "RSSI: -45 dBm" the suffix removal leaves "-45", which becomes -45. Text
                // that is not an integer throws, and the catch ignores it.
                val rssiText = rawRssi.removeSuffix(DBM_SUFFIX)
                try {
                    rssi = rssiText.toInt()
                } catch (e: Exception) {
                    // NOP
                }
            }
            return ParseResult(ParseState.Success)
        }
        return ParseResult(ParseState.Incomplete)
    }

    companion object {
        private const val SSID_KEY = "SSID"
        private const val RSSI_KEY = "RSSI"
        private const val SECURITY_TYPE_KEY = "Security Type"
        private const val SECURITY_KEY_KEY = "Security key"

        private const val PASS_VALUE = "pass"
        private const val DBM_SUFFIX = " dBm"
    }
}
