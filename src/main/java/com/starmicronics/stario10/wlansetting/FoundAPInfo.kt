package com.starmicronics.stario10.wlansetting

/**
 * One access point from the device's scan, with the values as the device reported them; security
 * is the device's own name for it (for example "WPA2-PSK").
 */
class FoundAPInfo(
    val ssid: String,
    val bssid: String,
    val channel: Int,
    val rssi: Int,
    val security: String
) {
    override fun toString(): String {
        return  "ssid : $ssid" +
                ", bssid : $bssid" +
                ", channel : $channel" +
                ", rssi : $rssi" +
                ", security : $security"
    }
}
