/*
 * Exception for a job that could not run, optionally carrying an error code and a printer status,
 * which default to None and null.
 */
package com.starmicronics.stario10

/**
 * StarIO10の実行できなかった例外を表します。
 */
class StarIO10UnprintableException : StarIO10Exception {

    /**
     * プリンタのステータスを取得します。
     */
    var status: StarPrinterStatus? = null
        internal set

    constructor(message: String) : super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None, status: StarPrinterStatus? = null) : this(message) {
        setErrorCode(errorCode)
        this.status = status
    }
}
