/*
 * The phone's own state blocks the call; the cause is an error code.
 */
package com.starmicronics.stario10

class StarIO10IllegalHostDeviceStateException(message: String, errorCode: StarIO10ErrorCode) : StarIO10Exception(message) {
    init {
        setErrorCode(errorCode)
    }
}
