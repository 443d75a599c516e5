/*
 * Authentication failure; the cause is given as a StarIO10ErrorCode.
 */
package com.starmicronics.stario10

class StarIO10AuthenticationException(message: String, errorCode: StarIO10ErrorCode) : StarIO10Exception(message) {
    init {
        setErrorCode(errorCode)
    }
}
