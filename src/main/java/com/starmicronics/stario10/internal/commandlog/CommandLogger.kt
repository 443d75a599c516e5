package com.starmicronics.stario10.internal.commandlog

import com.starmicronics.stario10.internal.log.Logger

/**
 * Writes what the native command parser reports about a command (for example template fields it
 * could not fill) to the SDK log.
 */
internal object CommandLogger {
    fun log(code: Int, message: String, detail: String) {
        Logger.newLogger(this).logInfo { "Command - code : $code, message : $message, detail : $detail" }
    }
}
