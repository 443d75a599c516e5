package com.starmicronics.stario10.internal.rawport

import android.content.Context

/**
 * BLE raw ports: BlePort prints over the print service, BleSettingPort talks to the setting
 * (AT) service.
 */
internal class BlePort(identifier: String, context: Context) : BluetoothLeRawPort(BluetoothLeService.PrintService, identifier, context)
internal class BleSettingPort(identifier: String, context: Context) : BluetoothLeRawPort(BluetoothLeService.ATService, identifier, context)
