package com.starmicronics.stario10.wlansetting

/**
 * value is the text sent after ATWSEC=, the same name the device reports for ATWSEC?. Unknown has
 * none.
 */
enum class WLanSecurityType(val value: List<Byte>) {
    Open("OPEN".toByteArray().toList()),
    WPAPersonal("WPA-PSK".toByteArray().toList()),
    WPA2Personal("WPA2-PSK".toByteArray().toList()),
    WPA3SAE("WPA3-SAE".toByteArray().toList()),
    Auto("AUTO".toByteArray().toList()),
    Unknown(listOf())
}
