/*
 * Wraps the given setting device port in a new WLanSettingControl; nothing is cached, so each call
 * builds another control.
 */
package com.starmicronics.stario10.internal.wlansetting.wlanSettingcontrol

import com.starmicronics.stario10.internal.settingdeviceport.SettingDevicePort

internal class WLanSettingControlFactory {
    companion object {
        fun create(port: SettingDevicePort): WLanSettingControl {
            return WLanSettingControl(port)
        }
    }
}
