package com.starmicronics.stario10

/**
 * Receives the cash drawer's state changes while a StarPrinter is open with this delegate set.
 */
interface DrawerDelegate {
    fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) {}
    fun onStatusChanged(detail: StarPrinterStatusDetail) {}
    fun onCommunicationError(e: StarIO10Exception) {}
}
