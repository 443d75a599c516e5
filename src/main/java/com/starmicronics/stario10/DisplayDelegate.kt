package com.starmicronics.stario10

/**
 * Receives the connection state of a customer display attached to the printer.
 */
interface DisplayDelegate {
    fun onConnected() {}
    fun onDisconnected() {}
    fun onCommunicationError(e: StarIO10Exception) {}
}
