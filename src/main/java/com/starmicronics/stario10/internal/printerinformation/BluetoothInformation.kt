package com.starmicronics.stario10.internal.printerinformation

import android.bluetooth.BluetoothDevice

/**
 * The bonded device a Bluetooth printer was found as.
 */
internal class BluetoothInformation(private val bluetoothDevice: BluetoothDevice?) {
    fun getBluetoothDevice(): BluetoothDevice? = bluetoothDevice
}
