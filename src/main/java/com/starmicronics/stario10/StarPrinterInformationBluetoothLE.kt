/*
 * Holds the Bluetooth LE address and device name shown in a printer's detail; both stay null until
 * internal code sets them.
 */
package com.starmicronics.stario10

/**
 * Bluetooth LEの詳細情報を表します。
 */
class StarPrinterInformationBluetoothLE {
    /**
     * アドレスを取得します。
     */
    var address: String? = null
        internal set

    /**
     * 端末名を取得します。
     */
    var deviceName: String? = null
        internal set

    override fun toString(): String {
        return "address : $address deviceName : $deviceName"
    }
}
