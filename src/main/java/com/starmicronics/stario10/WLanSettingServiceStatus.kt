/*
 * Decodes an integer WLAN setting-service status into four boolean flags. Each flag is computed
 * once at construction and never changes, since status is immutable. toString prints the flags but
 * not the raw status.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.util.StatusBits
import kotlinx.serialization.Serializable

@Serializable
class WLanSettingServiceStatus constructor(
    val status: Int
) {
    // Each flag is a bit of the low status byte
    val isInfrastructureMode: Boolean = StatusBits(status.toByte()).isSet(StatusBits.infrastructureMode())
    val isConnectedWiredLan: Boolean = StatusBits(status.toByte()).isSet(StatusBits.connectedWiredLan())
    val isWlanDisabled: Boolean = StatusBits(status.toByte()).isSet(StatusBits.wlanDisabled())
    val isAPConnectionSucceeded: Boolean = StatusBits(status.toByte()).isSet(StatusBits.apConnectionSucceeded())

    override fun toString(): String {
        return  "isInfrastructureMode : $isInfrastructureMode" +
                ", isConnectedWiredLan : $isConnectedWiredLan" +
                ", isWlanDisabled : $isWlanDisabled" +
                ", isAPConnectionSucceeded : $isAPConnectionSucceeded"
    }
}
