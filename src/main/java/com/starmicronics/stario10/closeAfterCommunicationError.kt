package com.starmicronics.stario10

/**
 * Close failures are swallowed, so this call never throws on a failed close.
 */
internal suspend fun closeAfterCommunicationError(printer: StarPrinter) {
    try {
        printer.closeAsync().await()
    } catch (e: Exception) {
        // Errors while closing are ignored
    }
}
