/*
 * Collects the access points found by a scan into foundAPs from "key = value" lines, with its
 * command bytes defaulting to the inspect command from WLanCommands. parse waits until the reply
 * ends in OK or in the scan-timeout ERROR line, and it reports Success for both. Each group of
 * five distinct keys becomes one FoundAPInfo appended to foundAPs.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.Parser
import com.starmicronics.stario10.internal.wlansetting.command.WLanCommands
import com.starmicronics.stario10.wlansetting.FoundAPInfo

internal class ScanResultParser : Parser {
    private var commandBytes: List<Byte> =
        WLanCommands.Commands.buildWlanInspect()

    /**
     * parse appends to this list and nothing here empties it, so entries from earlier calls stay.
     */
    var foundAPs: MutableList<FoundAPInfo> = ArrayList<FoundAPInfo>()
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

        var response = String(data.toByteArray())

        if (!response.endsWith(OK_SUFFIX) &&
            !response.endsWith(SCAN_TIMEOUT_SUFFIX)
        ) {
            return ParseResult(ParseState.Incomplete)
        }

        val lines = response.split("\r\n").filter { it.isNotEmpty() }

        var scanResultMap = mutableMapOf<String, String>()

        for (line in lines) {
            val lineValue = line.split(" = ", limit = 2)
            if (lineValue.count() == 2) {
                scanResultMap[lineValue[0]] = lineValue[1]
            }

            // The check runs after every line, so five distinct keys seen in any order close one
            // entry. A repeated key only overwrites its value and does not raise the count. A
            // missing channel reads as 0 and a missing indicator as -127.
            if (scanResultMap.count() == 5) {
                foundAPs.add(
                    FoundAPInfo(
                        scanResultMap[SSID_KEY] ?: "",
                        scanResultMap[BSSID_KEY] ?: "",
                        (scanResultMap[CHANNEL_KEY] ?: "0").toInt(),
                        (scanResultMap[INDICATOR_KEY] ?: "-127").toInt(),
                        scanResultMap[SECURITY_KEY] ?: ""
                    )
                )
                scanResultMap.clear()
            }
        }

        return ParseResult(ParseState.Success)
    }

    companion object {
        private const val SSID_KEY = "ssid"
        private const val BSSID_KEY = "bssid"
        private const val CHANNEL_KEY = "channel"
        private const val INDICATOR_KEY = "indicator"
        private const val SECURITY_KEY = "security"

        private const val OK_SUFFIX = "\r\nOK\r\n"
        private const val SCAN_TIMEOUT_SUFFIX = "\r\nERROR (SCAN TIMEOUT)\r\n"
    }
}
