package com.starmicronics.stario10.internal.rawport

import android.content.Context

internal class BlePort(identifier: String, context: Context) : BluetoothLeRawPort(BluetoothLeService.PrintService, identifier, context)
internal class BleSettingPort(identifier: String, context: Context) : BluetoothLeRawPort(BluetoothLeService.ATService, identifier, context)
internal typealias BluetoothLEPort = BluetoothLeRawPort
