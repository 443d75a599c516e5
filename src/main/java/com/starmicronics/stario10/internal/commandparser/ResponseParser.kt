package com.starmicronics.stario10.internal.commandparser

/**
 * Asks whether an input device (such as a barcode reader) is connected: the connection request of
 * type 'P'.
 */
internal class ResponseParser : ConnectionParser('P'.code.toByte())
