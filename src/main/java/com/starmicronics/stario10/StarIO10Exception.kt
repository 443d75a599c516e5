package com.starmicronics.stario10

/**
 * StarIO10 の例外の基底クラスです。
 */
open class StarIO10Exception(message: String) : Exception(message) {
    private var code: StarIO10ErrorCode = StarIO10ErrorCode.None

    /**
     * None unless a subclass constructor has set a code.
     */
    val errorCode: StarIO10ErrorCode
        get() = code

    internal fun setErrorCode(errorCode: StarIO10ErrorCode) {
        code = errorCode
    }
}
