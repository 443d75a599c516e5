package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.Parser
import com.starmicronics.stario10.internal.wlansetting.command.WLanCommands
import com.starmicronics.stario10.wlansetting.WLanSecurityType

/** ATWSEC=: the reply is OK or ERROR, read as SetPasswordParser reads it, with this command. */
internal class SetSecurityTypeParser(securityType: WLanSecurityType) :
    Parser by (SetPasswordParser("").apply { setCommandBytes(WLanCommands.Commands.buildSecurity(securityType)) })
