package com.starmicronics.stario10

/**
 * Receives the printer's state changes while a StarPrinter is open with this delegate set.
 * Every method has an empty default, so only the events of interest need overriding.
 */
interface PrinterDelegate {
    fun onReady() {}
    fun onError() {}
    fun onPaperReady() {}
    fun onPaperNearEmpty() {}
    fun onPaperEmpty() {}
    fun onCoverOpened() {}
    fun onCoverClosed() {}
    fun onCommunicationError(e: StarIO10Exception) {}
}
