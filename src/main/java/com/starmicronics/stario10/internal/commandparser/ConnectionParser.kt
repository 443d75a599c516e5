package com.starmicronics.stario10.internal.commandparser

/**
 * Asks whether a customer display (type 'D') is connected to the printer. Request
 * `ESC GS ) type` '0'; the reply carries '0' and a byte that is 1 while the device is connected.
 */
internal open class ConnectionParser(private val type: Byte = 'D'.code.toByte()) : Parser {
    override val bytes: List<Byte> = ResponseFrame.request(type, '0'.code.toByte())

    var isConnected = false
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val frame = ResponseFrame.find(data, length, type, '0'.code.toByte())
        if (frame.state == ParseState.Success) {
            if (frame.body.isEmpty()) {
                return ParseResult(ParseState.Failure)
            }
            isConnected = frame.body[0] == 1.toByte()
        }
        return ParseResult(frame.state)
    }
}
