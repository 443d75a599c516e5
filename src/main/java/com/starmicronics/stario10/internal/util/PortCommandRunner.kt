package com.starmicronics.stario10.internal.util

import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.Parser
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.rawport.RawPort

/**
 * One request and its reply: the parser's bytes are written, then everything received is parsed
 * again on each pass until the parser reports Success. Failure throws a bad response, and no
 * complete reply within timeout throws a communication error.
 */
internal object PortCommandRunner {
    /**
     * With sendCommand false nothing is written, and only the reply the device sends by itself is
     * read.
     */
    fun run(port: RawPort, parser: Parser, timeout: Int, sendCommand: Boolean = true) {
        exchange(parser, timeout, { if (sendCommand) port.write(parser.bytes, it) }, { port.read(1024) })
    }

    fun runCommand(port: PrinterPort, parser: Parser, timeout: Int) {
        exchange(parser, timeout, { port.write(parser.bytes, it) }, { port.read(1024) })
    }

    private fun exchange(parser: Parser, timeout: Int, write: (Int) -> Unit, read: () -> List<Byte>) {
        val stopwatch = Stopwatch()
        write(timeout)
        val response = ArrayList<Byte>()
        while (true) {
            response.addAll(read())
            when (parser.parse(response, response.size).state) {
                ParseState.Success -> return
                ParseState.Failure -> {
                    val e = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(e) }
                    throw e
                }
                else -> {}
            }
            if (timeout < stopwatch.elapsed()) {
                val e = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                throw e
            }
            Thread.sleep(10)
        }
    }
}
