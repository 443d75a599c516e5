package com.starmicronics.stario10.internal.commandparser

/**
 * Fetches what the input device sent since the last request. Request `ESC GS ) P` '1'; the reply
 * carries '1' and the data, which may be empty.
 */
internal class DataParser : Parser {
    override val bytes: List<Byte> = ResponseFrame.request('P'.code.toByte(), '1'.code.toByte())

    private var data: List<Byte> = emptyList()

    /** Hands over the data of the last reply; a second call returns nothing. */
    fun takeData(): List<Byte> = data.also { data = emptyList() }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        val frame = ResponseFrame.find(data, length, 'P'.code.toByte(), '1'.code.toByte())
        if (frame.state == ParseState.Success) {
            this.data = frame.body.toList()
        }
        return ParseResult(frame.state)
    }
}
