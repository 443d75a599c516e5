package com.starmicronics.stario10.internal.settingdeviceport

import com.starmicronics.stario10.internal.rawport.RawPort

internal class SettingDevicePortFactory {
    companion object {
        // PortFactory opens setting devices only over the Bluetooth LE AT service.
        fun create(rawPort: RawPort): SettingDevicePort {
            return AtCommandSettingPort(rawPort)
        }
    }
}
