/*
 * Exception for server communication failures; the two-argument constructor also records an error
 * code through setErrorCode.
 */
package com.starmicronics.stario10

/**
 * StarIO10 の Server Communication 例外を表します。
 */
class StarIO10ServerCommunicationException : StarIO10Exception {

    constructor(message: String) : super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        setErrorCode(errorCode)
    }
}
