/*
 * Contract for setting-device discovery: start and stop control a run, and the nullable callback
 * receives each found device and the end of discovery.
 */
package com.starmicronics.stario10

interface StarSettingDeviceDiscoveryManager {
    var discoveryTime: Int
    var isEnabledFindSameDevice: Boolean
    var callback: Callback?
    fun startDiscovery()
    fun stopDiscovery()

    interface Callback {
        fun onSettingDeviceFound(settingDevice: StarSettingDevice)
        fun onDiscoveryFinished()
    }
}
