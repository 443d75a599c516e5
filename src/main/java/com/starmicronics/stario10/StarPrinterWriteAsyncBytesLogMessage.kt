/*
 * Copies the byte list into an array and formats it with Logger.formatWrite only when the message
 * is invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterWriteAsyncBytesLogMessage(private val bytes: List<Byte>): () -> String {
    override fun invoke(): String {
        return Logger.formatWrite(bytes.toByteArray())
    }
}
