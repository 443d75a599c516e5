package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.StarIO10AuthenticationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.ConfigCommands
import com.starmicronics.stario10.internal.command.PrintArea
import com.starmicronics.stario10.internal.log.Logger

/**
 * Reads the StarConfiguration of an area. The reply `ESC GS ) area` answers like the set command's
 * ('#'): the marker '1', an ok byte (0 = ok), a status byte (10 = invalid password, 11 = the
 * password must be changed) and then the configuration as UTF-8.
 */
internal class AreaPasswordParser(private val area: PrintArea, password: String?) : Parser {
    override val bytes: List<Byte> = ConfigCommands.Factory.buildPasswordCommand(area, password)

    private var ok = false
    private var status = 255
    private var configuration = ""

    /**
     * The configuration read; throws the authentication error the printer reported instead.
     */
    fun result(): String {
        if (ok) {
            return configuration
        }
        val e = when (status) {
            10 -> StarIO10AuthenticationException(StarIO10ErrorMessage.InvalidPassword.errorText, StarIO10ErrorCode.InvalidPassword)
            11 -> StarIO10AuthenticationException(StarIO10ErrorMessage.NeedToChangePassword.errorText, StarIO10ErrorCode.NeedToChangePassword)
            else -> StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.errorText)
        }
        Logger.newLogger(this).logInfo { Logger.formatError(e) }
        throw e
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val frame = ResponseFrame.find(data, length, area.byteValue, '1'.code.toByte())
        if (frame.state != ParseState.Success) {
            return ParseResult(frame.state)
        }
        if (frame.body.size < 2) {
            return ParseResult(ParseState.Failure)
        }
        ok = frame.body[0] == 0.toByte()
        status = frame.body[1].toInt()
        configuration = String(frame.body.subList(2, frame.body.size).toByteArray())
        return ParseResult(ParseState.Success)
    }
}
