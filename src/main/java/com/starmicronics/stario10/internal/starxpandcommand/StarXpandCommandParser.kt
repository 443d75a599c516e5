/*
 * Converts command text into printer bytes through a native library. The constructor maps the
 * emulation and model to fixed names. For an Unknown emulation or a model with no name, it logs
 * and throws StarIO10UnknownException, so construction fails. parseCommand loads the library. When
 * a template is given, it first runs b, which fills the template with the data, and logs the
 * result if requested. Finally it turns the command into bytes with a.
 */
package com.starmicronics.stario10.internal.starxpandcommand

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandlog.CommandLogger
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerspec.getModelName

class StarXpandCommandParser(emulation: StarPrinterEmulation, model: StarPrinterModel) {

    private val emulation: String = when (emulation) {
        StarPrinterEmulation.EscPos -> "EscPos"
        StarPrinterEmulation.EscPosMobile -> "EscPosMobile"
        StarPrinterEmulation.StarDot -> "StarDot"
        StarPrinterEmulation.StarLine -> "StarLine"
        StarPrinterEmulation.StarGraphic -> "StarGraphic"
        StarPrinterEmulation.StarPRNT -> "StarPRNT"
        StarPrinterEmulation.StarCD5 -> "StarCD5"
        StarPrinterEmulation.Unknown -> {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            with(Logger.newLogger(this@StarXpandCommandParser)) {
                logInfo { e.toString() }
            }
            throw e
        }
    }

    private val model: String
    = getModelName(model) ?: run {
        val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
        with(Logger.newLogger(this@StarXpandCommandParser)) {
            logInfo { e.toString() }
        }
        throw e
    }

    fun parseCommand(data: String, template: String?): List<Byte> {
        // Must run before any external call. It is repeated on every parse.
        System.loadLibrary("StarXpandCommandParser")
        return if (template == null) {
            a(data, emulation, model)
        } else {
            val commandResult = b(template, data)
            // A logCode of -1 means the template step has nothing to log.
            if (commandResult.logCode != -1) {
                CommandLogger.log(commandResult.logCode, commandResult.logMessage, commandResult.logDetail)
            }
            // The command produced from the template is used in place of the raw data.
            a(commandResult.command, emulation, model)
        }.toList()
    }

    private external fun a(command: String, emulation: String, model: String): ByteArray

    private external fun b(command: String, fieldData: String): CommandResult
}
