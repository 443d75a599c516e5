/*
 * Holds the IP address, MAC address and unique ID of a LAN printer; each is null when the printer
 * has no network record, and only internal code sets them.
 */
package com.starmicronics.stario10

/**
 * LANの詳細情報を表します。
 */
class StarPrinterInformationLan {
    /**
     * IPアドレスを取得します。
     */
    var ipAddress: String? = null
        internal set

    /**
     * MACアドレスを取得します。
     */
    var macAddress: String? = null
        internal set

    /**
     * ユニークID。
     */
    var uniqueId: String? = null
        internal set

    override fun toString(): String {
        return "ipAddress : $ipAddress macAddress : $macAddress uniqueId : $uniqueId"
    }
}
