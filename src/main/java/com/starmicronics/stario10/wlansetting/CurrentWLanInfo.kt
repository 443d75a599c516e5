/*
 * Holds the device's current WLAN settings as read-only values; there is no password field, only
 * the isKeyHidden flag, so this text never carries a key.
 */
package com.starmicronics.stario10.wlansetting

class CurrentWLanInfo(
    val ssid: String,
    val wlanMode: WLanMode,
    val channel: Int,
    val bssid: String,
    val securityType: WLanSecurityType,
    val rssi: Int,
    val isSsidHidden: Boolean,
    val isSecurityTypeHidden: Boolean,
    val isKeyHidden: Boolean
) {
    /**
     * Lists all nine fields in declaration order, each as "name : value", joined by commas.
     */
    override fun toString(): String {
        return  "ssid : $ssid" +
                ", wlanMode : $wlanMode" +
                ", channel : $channel" +
                ", bssid : $bssid" +
                ", securityType : $securityType" +
                ", rssi : $rssi" +
                ", isSsidHidden : $isSsidHidden" +
                ", isSecurityTypeHidden : $isSecurityTypeHidden" +
                ", isKeyHidden : $isKeyHidden"
    }
}
