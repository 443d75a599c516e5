/*
 * Forwards a device's connection changes and communication errors to a client DisplayDelegate.
 * Each response runs through a ConnectionParser, whose bytes are exposed as buffer. After a
 * successful parse, the parsed connected flag is compared with the last known one, and onConnected
 * or onDisconnected fires only when it changes. Printer status updates are ignored, and this
 * wrapper never asks to reconnect.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.ConnectionParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.log.Logger

internal open class DisplayMonitor(
    private val delegate: DisplayDelegate?,
) : DelegateWrapper {
    override val buffer get() = parser.bytes

    /**
     * Stays null until the first successful parse, so that first result always notifies: null
     * compared with true differs and calls onConnected.
     */
    private var connectionState: Boolean? = null

    private val parser = ConnectionParser()

    private fun notifyConnected() {
        if (delegate != null) {
            val logger = Logger.newLogger(this)
            // formatParameters() with no arguments returns an empty string, so this logs only the
            // call-site line.
            logger.logInfo { Logger.formatParameters() }
        }
        delegate?.onConnected()
    }

    private fun notifyDisconnected() {
        if (delegate != null) {
            val logger = Logger.newLogger(this)
            logger.logInfo { Logger.formatParameters() }
        }
        delegate?.onDisconnected()
    }

    override fun onStatusUpdate(status: StarPrinterStatus) = Unit

    private fun processResponse(response: List<Byte>): Boolean {
        val result = parser.parse(response, response.size)
        when (result.state) {
            ParseState.Success -> {
                // Compared before the new value is stored: stored true followed by a parsed false
                // calls onDisconnected, and a second false calls nothing.
                updateConnectionState(connectionState, parser.isConnected)
                connectionState = parser.isConnected
            }

            else -> Unit
        }
        // Incomplete or Failure results leave the connection state untouched and return false.
        return result.state == ParseState.Success
    }

    override fun handleResponse(response: List<Byte>): Boolean = processResponse(response)

    private fun updateConnectionState(
        prevConnectionState: Boolean?,
        nextConnectionState: Boolean,
    ) {
        val connectionChanged = prevConnectionState != nextConnectionState
        if (connectionChanged) {
            if (nextConnectionState) {
                notifyConnected()
            } else {
                notifyDisconnected()
            }
        }
    }

    override fun onException(exception: StarIO10Exception) {
        if (delegate != null) {
            val logger = Logger.newLogger(this)
            logger.logInfo { Logger.formatParameters() }
        }
        delegate?.onCommunicationError(exception)
    }

    override fun shouldReconnect() = false
}
