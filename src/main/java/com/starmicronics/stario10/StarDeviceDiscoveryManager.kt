package com.starmicronics.stario10

/**
 * Searches for printers for discoveryTime milliseconds and reports each one found once.
 */
interface StarDeviceDiscoveryManager {
    var discoveryTime: Int
    var callback: Callback?
    fun startDiscovery()
    fun stopDiscovery()

    interface Callback {
        fun onPrinterFound(printer: StarPrinter)
        fun onDiscoveryFinished()
    }
}
