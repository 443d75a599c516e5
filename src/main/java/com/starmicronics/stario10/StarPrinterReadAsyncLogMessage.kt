/*
 * One shared message producer that returns Logger.formatParameters output each time it is invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal object StarPrinterReadAsyncLogMessage: () -> String  {
    override fun invoke(): String {
        return Logger.formatParameters()
    }
}
