package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.Parser
import com.starmicronics.stario10.internal.wlansetting.command.WLanCommands

/** ATWSSID=: the reply is OK or ERROR, read as SetPasswordParser reads it, with this command. */
internal class SetSsidParser(ssid: String) :
    Parser by (SetPasswordParser("").apply { setCommandBytes(WLanCommands.Commands.buildSsid(ssid)) })
