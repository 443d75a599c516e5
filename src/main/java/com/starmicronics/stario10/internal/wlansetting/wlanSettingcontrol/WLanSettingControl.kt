/*
 * Reads, resets and writes a device's wireless LAN settings by exchanging commands over a
 * SettingDevicePort. Each operation starts a stopwatch, clears the port and sends the bytes a
 * parser supplies. It then keeps appending received bytes and re-parsing the whole buffer until
 * the parser reports Success or Failure, or the timeout runs out. Multi-step operations chain
 * parsers in a fixed order, sending the next command only after the previous reply parsed
 * successfully and starting each step with an empty buffer. One stopwatch covers every step of a
 * call, so the timeout is a total budget for the whole operation rather than a limit per command.
 */
package com.starmicronics.stario10.internal.wlansetting.wlanSettingcontrol

import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.settingdeviceport.SettingDevicePort
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.wlansetting.commandparser.NetworkInfoParser
import com.starmicronics.stario10.internal.wlansetting.commandparser.ResultParser
import com.starmicronics.stario10.internal.wlansetting.commandparser.ScanResultParser
import com.starmicronics.stario10.internal.wlansetting.commandparser.SecurityTypeParser
import com.starmicronics.stario10.internal.wlansetting.commandparser.SetModeParser
import com.starmicronics.stario10.internal.wlansetting.commandparser.SetPasswordParser
import com.starmicronics.stario10.internal.wlansetting.commandparser.SetSecurityTypeParser
import com.starmicronics.stario10.internal.wlansetting.commandparser.SetSsidParser
import com.starmicronics.stario10.internal.wlansetting.commandparser.SsidParser
import com.starmicronics.stario10.internal.wlansetting.commandparser.WLanStatusParser
import com.starmicronics.stario10.wlansetting.APInfo
import com.starmicronics.stario10.wlansetting.CurrentWLanInfo
import com.starmicronics.stario10.wlansetting.FoundAPInfo
import com.starmicronics.stario10.wlansetting.WLanMode
import com.starmicronics.stario10.wlansetting.WLanSecurityType

/**
 * Implements the base class's WLAN operations over the given port. It keeps no state besides the
 * port, so every call builds its own parsers, buffer and stopwatch and does not depend on earlier
 * calls.
 */
internal class WLanSettingControl(override val port: SettingDevicePort) : BaseWLanSettingControl(port) {

    /**
     * Runs up to four queries in order: network info, WLAN status, security type, and, only when
     * the network info gave an empty SSID, a separate SSID query. The result merges fields from
     * every parser that ran. A Failure at any step throws StarIO10BadResponseException, and
     * running out of time throws StarIO10CommunicationException. Both are logged before they are
     * thrown.
     */
    override fun getCurrentWLanInfo(timeout: Int): CurrentWLanInfo {
        val stopwatch = Stopwatch()
        stopwatch.start()
        port.clear()

        // Declared as var because each successful step replaces it with a new empty list, so the
        // next parser never sees bytes from an earlier reply.
        var receivedData = arrayListOf<Byte>()

        val networkInfoParser = NetworkInfoParser()

        // The send timeout is whatever remains of the total budget. For example, timeout 5000 with
        // 120 elapsed gives 4880. Later sends in the chain get smaller values the same way.
        port.send(networkInfoParser.bytes, timeout - stopwatch.elapsed().toInt())

        while (true) {
            // Each pass appends up to one read to the buffer rather than replacing it, so a reply
            // that arrives split across several reads is parsed once its last part is in.
            receivedData.addAll(port.receive(1024))

            // The parser is given the whole accumulated buffer and its length on every pass, not
            // just the newly read bytes, so it always judges the complete reply so far.
            val networkInfoParserResult = networkInfoParser.parse(receivedData, receivedData.size)

            // Success moves on to the next query, Failure aborts, and any other state means the
            // reply is not complete yet, so the loop waits and reads again.
            when (networkInfoParserResult.state) {
                ParseState.Success -> {
                    // The network info reply has been consumed, so the buffer starts fresh before
                    // the WLAN status command is sent.
                    receivedData = java.util.ArrayList()

                    val wlanStatusParser = WLanStatusParser()
                    // The status command is sent only after the network info reply parsed
                    // successfully, so the device handles one request at a time.
                    port.send(wlanStatusParser.bytes, timeout - stopwatch.elapsed().toInt())

                    while (true) {
                        receivedData.addAll(port.receive(1024))

                        val wlanStatusParserResult = wlanStatusParser.parse(receivedData, receivedData.size)

                        when (wlanStatusParserResult.state) {
                            ParseState.Success -> {
                                receivedData = java.util.ArrayList()

                                val securityTypeParser = SecurityTypeParser()
                                // The security type query is the third step and uses the budget
                                // left after the first two replies.
                                port.send(securityTypeParser.bytes, timeout - stopwatch.elapsed().toInt())

                                while (true) {
                                    receivedData.addAll(port.receive(1024))

                                    val securityTypeParserResult = securityTypeParser.parse(receivedData, receivedData.size)

                                    when (securityTypeParserResult.state) {
                                        ParseState.Success -> {
                                            // The SSID comes from the network info reply and may
                                            // be replaced below; mode, channel and BSSID always
                                            // come from that reply.
                                            var ssid = networkInfoParser.ssid
                                            receivedData = arrayListOf()

                                            if (ssid.isEmpty()) {
                                                // query the SSID separately when the network info has none
                                                val ssidParser = SsidParser()
                                                port.send(ssidParser.bytes, timeout - stopwatch.elapsed().toInt())

                                                // The label lets return@innerLoop leave only this
                                                // waiting loop after the SSID parses, so control
                                                // continues to the return that builds the result.
                                                run innerLoop@{
                                                    while (true) {
                                                        receivedData.addAll(port.receive(1024))

                                                        val ssidParserResult = ssidParser.parse(receivedData, receivedData.size)

                                                        when (ssidParserResult.state) {
                                                            ParseState.Success -> {
                                                                ssid = ssidParser.ssid
                                                                return@innerLoop
                                                            }
                                                            // Same handling as the other steps: a reply the
                                                            // parser rejects ends the whole call, and the values
                                                            // parsed in earlier steps are discarded.
                                                            ParseState.Failure -> {
                                                                val error = StarIO10BadResponseException(
                                                                    StarIO10ErrorMessage.BadResponseFromDevice.errorText
                                                                )
                                                                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                                                throw error
                                                            }
                                                            else -> {
                                                                // The check uses strict less-than, so when elapsed
                                                                // exactly equals timeout the loop polls once more.
                                                                // The check runs only after a pass that was not
                                                                // final, so a reply that completes late but parses
                                                                // successfully is still accepted.
                                                                if (timeout < stopwatch.elapsed()) {
                                                                    val error = StarIO10CommunicationException(
                                                                        StarIO10ErrorMessage.RequestTimedOut.errorText
                                                                    )
                                                                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                                                    throw error
                                                                }

                                                                // Waits between polls, so a timeout is noticed up to
                                                                // about 100 plus one receive call after it expires.
                                                                Thread.sleep(100)
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Combines values from the network info, security type
                                            // and WLAN status parsers. The SSID may instead come
                                            // from the separate SSID query when the network info
                                            // had none.
                                            return CurrentWLanInfo(
                                                ssid,
                                                networkInfoParser.mode,
                                                networkInfoParser.channel,
                                                networkInfoParser.bssid,
                                                securityTypeParser.securityType,
                                                wlanStatusParser.rssi,
                                                wlanStatusParser.ssidHidden,
                                                wlanStatusParser.securityTypeHidden,
                                                wlanStatusParser.keyHidden
                                            )
                                        }
                                        ParseState.Failure -> {
                                            val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                                            Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                            throw error
                                        }
                                        else -> {
                                            // Each nested step repeats this budget check against
                                            // the single stopwatch started at the top, so time
                                            // spent on earlier steps counts here too.
                                            if (timeout < stopwatch.elapsed()) {
                                                val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                                                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                                throw error
                                            }

                                            Thread.sleep(100)
                                        }
                                    }
                                }
                            }
                            ParseState.Failure -> {
                                val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                throw error
                            }
                            else -> {
                                if (timeout < stopwatch.elapsed()) {
                                    val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                    throw error
                                }

                                Thread.sleep(100)
                            }
                        }
                    }
                }
                ParseState.Failure -> {
                    val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                    throw error
                }
                else -> {
                    if (timeout < stopwatch.elapsed()) {
                        val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                        Logger.newLogger(this).logInfo { Logger.formatError(error) }
                        throw error
                    }

                    Thread.sleep(100)
                }
            }
        }
    }

    /**
     * Sends a set-mode command carrying WLanMode.Unknown, then a result query. The call returns
     * once the result reply parses successfully. Failure and timeout are handled as in the other
     * operations.
     */
    override fun resetWLan(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        port.clear()

        var receivedData = arrayListOf<Byte>()

        // This is the only place where Unknown mode is sent. setAPInfo rejects Unknown through
        // validateAPInfo, so this value reaches the device only through this method.
        val setModeParser = SetModeParser(WLanMode.Unknown)
        port.send(setModeParser.bytes, timeout - stopwatch.elapsed().toInt())

        while (true) {
            receivedData.addAll(port.receive(1024))

            val setModeParserResult = setModeParser.parse(receivedData, receivedData.size)

            when (setModeParserResult.state) {
                ParseState.Success -> {
                    // The mode reply has been consumed, so the buffer is emptied before the result
                    // query is sent.
                    receivedData = arrayListOf()

                    val resultParser = ResultParser()
                    // The result query is sent only after the mode command was acknowledged, and
                    // its successful parse is what ends the operation.
                    port.send(resultParser.bytes, timeout - stopwatch.elapsed().toInt())

                    while (true) {
                        receivedData.addAll(port.receive(1024))

                        val resultParserResult = resultParser.parse(receivedData, receivedData.size)

                        when (resultParserResult.state) {
                            ParseState.Success -> {
                                // Returns without reading any value from the result parser;
                                // reaching Success is the only outcome checked here.
                                return
                            }
                            ParseState.Failure -> {
                                val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                throw error
                            }
                            else -> {
                                if (timeout < stopwatch.elapsed()) {
                                    val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                    throw error
                                }

                                Thread.sleep(100)
                            }
                        }
                    }
                }
                ParseState.Failure -> {
                    val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                    throw error
                }
                else -> {
                    if (timeout < stopwatch.elapsed()) {
                        val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                        Logger.newLogger(this).logInfo { Logger.formatError(error) }
                        throw error
                    }

                    Thread.sleep(100)
                }
            }
        }
    }

    /**
     * Validates the arguments, then sends mode, SSID, security type and password, then a result
     * query, each only after the previous reply parsed successfully. If a later step fails or
     * times out, the earlier commands have already been sent, and nothing in this method undoes
     * them.
     */
    override fun setAPInfo(apInfo: APInfo, timeout: Int) {
        // Runs before the stopwatch starts and before the port is cleared, so invalid arguments
        // throw StarIO10ArgumentException without any exchange with the device.
        validateAPInfo(apInfo)

        val stopwatch = Stopwatch()
        stopwatch.start()
        port.clear()

        var receivedData = arrayListOf<Byte>()

        // The mode goes first; the SSID, security type and password commands follow in that fixed
        // order.
        val setModeParser = SetModeParser(apInfo.wlanMode)
        port.send(setModeParser.bytes, timeout - stopwatch.elapsed().toInt())

        while (true) {
            receivedData.addAll(port.receive(1024))

            val setModeParserResult = setModeParser.parse(receivedData, receivedData.size)

            when (setModeParserResult.state) {
                ParseState.Success -> {
                    receivedData = arrayListOf()

                    val setSsidParser = SetSsidParser(apInfo.ssid)
                    // Like every send here, it gets the remaining budget. For example, timeout
                    // 10000 with 2300 already elapsed gives 7300.
                    port.send(setSsidParser.bytes, timeout - stopwatch.elapsed().toInt())

                    while (true) {
                        receivedData.addAll(port.receive(1024))

                        val setSsidParserResult = setSsidParser.parse(receivedData, receivedData.size)

                        when (setSsidParserResult.state) {
                            ParseState.Success -> {
                                receivedData = arrayListOf()

                                val setSecurityTypeParser = SetSecurityTypeParser(apInfo.securityType)
                                port.send(setSecurityTypeParser.bytes, timeout - stopwatch.elapsed().toInt())

                                while (true) {
                                    receivedData.addAll(port.receive(1024))

                                    val setSecurityTypeParserResult = setSecurityTypeParser.parse(receivedData, receivedData.size)

                                    when (setSecurityTypeParserResult.state) {
                                        ParseState.Success -> {
                                            receivedData = arrayListOf()

                                            // The password is sent even for Open security, where
                                            // validation has forced it to be empty.
                                            val setPasswordParser = SetPasswordParser(apInfo.password)
                                            port.send(setPasswordParser.bytes, timeout - stopwatch.elapsed().toInt())

                                            while (true) {
                                                receivedData.addAll(port.receive(1024))

                                                val setPasswordParserResult = setPasswordParser.parse(receivedData, receivedData.size)

                                                when (setPasswordParserResult.state) {
                                                    ParseState.Success -> {
                                                        receivedData = arrayListOf()

                                                        val resultParser = ResultParser()
                                                        // The result query comes last; the operation
                                                        // finishes only when its reply parses as Success.
                                                        port.send(resultParser.bytes, timeout - stopwatch.elapsed().toInt())

                                                        while (true) {
                                                            receivedData.addAll(port.receive(1024))

                                                            val resultParserResult = resultParser.parse(receivedData, receivedData.size)

                                                            when (resultParserResult.state) {
                                                                ParseState.Success -> {
                                                                    // Success of the result query ends the whole chain;
                                                                    // no value from any parser is returned.
                                                                    return
                                                                }
                                                                ParseState.Failure -> {
                                                                    val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                                                                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                                                    throw error
                                                                }
                                                                else -> {
                                                                    if (timeout < stopwatch.elapsed()) {
                                                                        val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                                                                        Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                                                        throw error
                                                                    }

                                                                    Thread.sleep(100)
                                                                }
                                                            }
                                                        }
                                                    }
                                                    ParseState.Failure -> {
                                                        val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                                                        Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                                        throw error
                                                    }
                                                    else -> {
                                                        if (timeout < stopwatch.elapsed()) {
                                                            val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                                                            Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                                            throw error
                                                        }

                                                        Thread.sleep(100)
                                                    }
                                                }
                                            }
                                        }
                                        ParseState.Failure -> {
                                            val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                                            Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                            throw error
                                        }
                                        else -> {
                                            if (timeout < stopwatch.elapsed()) {
                                                val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                                                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                                throw error
                                            }

                                            Thread.sleep(100)
                                        }
                                    }
                                }
                            }
                            ParseState.Failure -> {
                                val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                throw error
                            }
                            else -> {
                                if (timeout < stopwatch.elapsed()) {
                                    val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                    throw error
                                }

                                Thread.sleep(100)
                            }
                        }
                    }
                }
                ParseState.Failure -> {
                    val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                    throw error
                }
                else -> {
                    if (timeout < stopwatch.elapsed()) {
                        val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                        Logger.newLogger(this).logInfo { Logger.formatError(error) }
                        throw error
                    }

                    Thread.sleep(100)
                }
            }
        }
    }

    /**
     * Checks the AP settings before anything is sent. Each broken rule logs and throws the same
     * StarIO10ArgumentException, and the checks run in order, so the first rule broken decides
     * when the call throws.
     */
    private fun validateAPInfo(apInfo: APInfo) {
        // Unknown mode is rejected here, which keeps setAPInfo from sending the value that
        // resetWLan uses.
        if (apInfo.wlanMode == WLanMode.Unknown) {
            val error = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorText)
            Logger.newLogger(this).logInfo { Logger.formatError(error) }
            throw error
        }

        if (apInfo.securityType == WLanSecurityType.Unknown) {
            val error = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorText)
            Logger.newLogger(this).logInfo { Logger.formatError(error) }
            throw error
        }

        // An empty SSID is rejected. Only emptiness is checked here; no other SSID length or
        // content is checked.
        if (apInfo.ssid.isEmpty()) {
            val error = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorText)
            Logger.newLogger(this).logInfo { Logger.formatError(error) }
            throw error
        }

        // Auto security is rejected only in AccessPoint mode; every other mode accepts Auto.
        if (apInfo.wlanMode == WLanMode.AccessPoint) {
            if (apInfo.securityType == WLanSecurityType.Auto) {
                val error = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                throw error
            }
        }

        // Open security needs an empty password. For example, Open with password "abc" throws.
        if (apInfo.securityType == WLanSecurityType.Open) {
            if (apInfo.password.isNotEmpty()) {
                val error = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                throw error
            }
        }

        // Every type other than Open must have a password of 8 to 64 characters inclusive,
        // measured by String.length. For example, 7 throws, 8 passes, 64 passes and 65 throws.
        if (apInfo.securityType != WLanSecurityType.Open) {
            if (8 > apInfo.password.length || apInfo.password.length >= 65) {
                val error = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                throw error
            }
        }
    }

    /**
     * Sends a single scan command and returns the access points the parser collected once the
     * reply parses successfully. Failure and timeout behave as in the other operations.
     */
    override fun scanAPs(timeout: Int): List<FoundAPInfo> {
        val stopwatch = Stopwatch()
        stopwatch.start()
        port.clear()

        // Declared as val because this operation has only one step, so the buffer is never swapped
        // for a new one.
        val receivedData = arrayListOf<Byte>()

        val scanResultParser = ScanResultParser()
        // There is only one send, so it gets almost the full budget, minus the time spent on the
        // clear.
        port.send(scanResultParser.bytes, timeout - stopwatch.elapsed().toInt())

        while (true) {
            // A scan reply may take several reads; the bytes accumulate until the parser reports
            // an outcome.
            receivedData.addAll(port.receive(1024))

            val scanResultParserResult = scanResultParser.parse(receivedData, receivedData.size)

            when (scanResultParserResult.state) {
                ParseState.Success -> {
                    // Returns the parser's foundAPs as they are once the parse succeeds.
                    return scanResultParser.foundAPs
                }
                ParseState.Failure -> {
                    val error = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                    throw error
                }
                else -> {
                    // The same total-budget check as the other loops; with only one step here, the
                    // budget applies to the scan reply alone.
                    if (timeout < stopwatch.elapsed()) {
                        val error = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                        Logger.newLogger(this).logInfo { Logger.formatError(error) }
                        throw error
                    }

                    Thread.sleep(100)
                }
            }
        }
    }
}
