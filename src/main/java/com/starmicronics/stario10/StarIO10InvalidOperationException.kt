/*
 * An operation not allowed now; an optional error code gives the cause.
 */
package com.starmicronics.stario10

class StarIO10InvalidOperationException : StarIO10Exception {

    constructor(message: String) : super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode) : this(message) {
        setErrorCode(errorCode)
    }
}
