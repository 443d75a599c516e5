package com.starmicronics.stario10

/**
 * Receives the connection state of an input device (such as a barcode scanner) attached to the
 * printer, and the data it sends.
 */
interface InputDeviceDelegate {
    fun onConnected() {}
    fun onDisconnected() {}
    fun onDataReceived(data: List<Byte>) {}
    fun onCommunicationError(e: StarIO10Exception) {}
}
