/*
 * Turns a buffered reply of "key = value" lines into the ssid, mode, bssid and channel properties
 * once the reply ends in OK followed by CR LF. The command bytes start as the WLAN query from
 * WLanCommands, setCommandBytes can swap them, and bytes returns whichever list is current. parse
 * returns Incomplete until the terminator arrives. It then fills all four properties in the same
 * call and reports Success.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.Parser
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.wlansetting.WLanModeParser
import com.starmicronics.stario10.internal.wlansetting.command.WLanCommands
import com.starmicronics.stario10.wlansetting.WLanMode

internal class NetworkInfoParser : Parser {
    private var commandBytes: List<Byte> =
        WLanCommands.Commands.buildWlanQuery()

    var ssid: String = ""
        private set
    var mode: WLanMode = WLanMode.Unknown
        private set
    var bssid: String = ""
        private set
    var channel: Int = 0
        private set

    fun setCommandBytes(bytes: List<Byte>) {
        commandBytes = bytes
    }

    override val bytes: List<Byte> get() {
        return commandBytes
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Fewer than six bytes is treated as unfinished, which also keeps the four indexes below
        // from going negative.
        if (length < 6) {
            return ParseResult(ParseState.Incomplete)
        }

        // Only the four bytes just before length are tested, while the decode below takes the
        // whole list.
        if (data[length - 4] == 'O'.code.toByte() &&
            data[length - 3] == 'K'.code.toByte() &&
            data[length - 2] == ControlCode.CR.byteValue &&
            data[length - 1] == ControlCode.LF.byteValue
        ) {
            val decodedText = String(data.toByteArray())

            val lines = decodedText.split("\r\n").filter { it.isNotEmpty() }

            var networkInfoMap = mutableMapOf<String, String>()

            for (line in lines) {
                // limit = 2 keeps any later " = " inside the value, so "ssid = A = B" stores key
                // ssid with value "A = B".
                val lineValue = line.split(" = ", limit = 2)
                if (lineValue.count() == 2) {
                    networkInfoMap[lineValue[0]] = lineValue[1]
                }
            }

            // Keys match case-sensitively. A missing key leaves an empty string, and a missing
            // channel reads as 0.
            ssid = networkInfoMap[SSID_KEY] ?: ""

            mode = WLanModeParser.parse(networkInfoMap[MODE_KEY] ?: "")

            bssid = networkInfoMap[BSSID_KEY] ?: ""

            channel = (networkInfoMap[CHANNEL_KEY] ?: "0").toInt()

            return ParseResult(ParseState.Success)
        }
        return ParseResult(ParseState.Incomplete)
    }

    companion object {
        private const val SSID_KEY = "ssid"
        private const val MODE_KEY = "Mode"
        private const val BSSID_KEY = "Bssid"
        private const val CHANNEL_KEY = "Channel"
    }
}
