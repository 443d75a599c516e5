package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.Parser
import com.starmicronics.stario10.internal.wlansetting.command.WLanCommands

internal class SetSsidParser(ssid: String) : Parser {
    private var commandBytes: List<Byte> =
        WLanCommands.Commands.buildSsid(ssid)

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

        val response = String(data.toByteArray())

        if (response.endsWith("\r\nOK\r\n")) {
            return ParseResult(ParseState.Success)
        } else if(response.endsWith("\r\nERROR\r\n")) {
            return ParseResult(ParseState.Failure)
        }

        return ParseResult(ParseState.Incomplete)
    }
}
