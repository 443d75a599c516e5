/*
 * Parses device responses to report input device connection changes and received data to the
 * delegate. Each response goes to a ResponseParser, whose isConnected is compared with
 * lastConnected, and to a DataParser, whose taken data is forwarded when non-empty. Status updates
 * are ignored and supportsStatus returns false. pendingBytes joins the bytes still held by both
 * parsers, and both parsers are open so subclasses can supply their own.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.DataParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.ResponseParser
import com.starmicronics.stario10.internal.log.Logger

internal open class InputDeviceMonitor(private val inputDelegate: InputDeviceDelegate?) :
    DelegateWrapper {

    /**
     * Null until the first successful connection parse, so that parse always reports either
     * connected or disconnected.
     */
    private var lastConnected: Boolean? = null

    protected open val responseParser = ResponseParser()
    protected open val dataParser = DataParser()

    private fun notifyConnected() {
        if (inputDelegate != null) {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }
        inputDelegate?.onConnected()
    }

    private fun notifyDisconnected() {
        if (inputDelegate != null) {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }
        inputDelegate?.onDisconnected()
    }

    private fun notifyDataReceived(data: List<Byte>) {
        if (inputDelegate != null) {
            Logger.newLogger(this).logInfo { Logger.formatParameters(data) }
        }
        inputDelegate?.onDataReceived(data)
    }

    private fun notifyDataIfPresent(data: List<Byte>) {
        if (data.isNotEmpty()) {
            notifyDataReceived(data)
        }
    }

    private fun notifyConnectionChanged(
        prevConnectionState: Boolean?,
        nextConnectionState: Boolean,
    ) {
        // Examples: null to true calls onConnected, true to true calls nothing, true to false
        // calls onDisconnected.
        if (prevConnectionState != nextConnectionState) {
            if (nextConnectionState) {
                notifyConnected()
            } else {
                notifyDisconnected()
            }
        }
    }

    private fun parseResponse(response: List<Byte>): Boolean {
        val result = responseParser.parse(response, response.size)
        if (result.state == ParseState.Success) {
            notifyConnectionChanged(lastConnected, responseParser.isConnected)
            // Updated only on success, so a failed parse keeps the previous state for the next
            // comparison.
            lastConnected = responseParser.isConnected
        }

        return result.state == ParseState.Success
    }

    private fun parseDataResponse(response: List<Byte>): Boolean {
        val result = dataParser.parse(response, response.size)
        if (result.state == ParseState.Success) {
            // Empty data is not forwarded, so onDataReceived never receives an empty list.
            notifyDataIfPresent(dataParser.takeData())
        }

        return result.state == ParseState.Success
    }


    override fun onStatusUpdate(status: StarPrinterStatus) {

    }

    // Both parsers always see the response; it is handled only if both succeed.
    override fun handleResponse(response: List<Byte>): Boolean {
        // The connection parse runs first, so a connect callback precedes any data callback from
        // the same response.
        val connectionHandled = parseResponse(response)
        val dataHandled = parseDataResponse(response)
        return connectionHandled && dataHandled
    }

    override fun handleException(exception: StarIO10Exception) {
        if (inputDelegate != null) {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }
        inputDelegate?.onCommunicationError(exception)
    }

    override val pendingBytes: List<Byte> get() {
        // Bytes from the response parser come first, followed by those from the data parser.
        val list = ArrayList<Byte>()
        list.addAll(responseParser.bytes)
        list.addAll(dataParser.bytes)
        return list
    }

    override fun supportsStatus(): Boolean {
        return false
    }
}
