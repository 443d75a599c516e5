/*
 * The ways to connect to a printer: LAN, Bluetooth, BLE, USB.
 */
package com.starmicronics.stario10

enum class InterfaceType {
    Lan,
    Bluetooth,
    BluetoothLE,
    Usb,
}
