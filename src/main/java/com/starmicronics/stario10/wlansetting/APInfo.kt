package com.starmicronics.stario10.wlansetting

/**
 * The settings StarWLanSetting.setupConnection sends. The password is left out of toString, so it
 * never reaches the log.
 */
class APInfo(
    val wlanMode: WLanMode,
    val ssid: String,
    val securityType: WLanSecurityType,
    val password: String
) {
    override fun toString(): String {
        return  "wlanMode : $wlanMode" +
                ", ssid : $ssid" +
                ", securityType : $securityType"
    }
}
