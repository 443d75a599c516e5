/*
 * Defers formatting the given invalid-operation exception with Logger.formatError until the
 * message is invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterReadAsyncSecondLogMessage(private val e: StarIO10InvalidOperationException): () -> String  {
    override fun invoke(): String {
        return Logger.formatError(e)
    }
}
