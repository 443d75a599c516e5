package com.starmicronics.stario10.internal.commandparser

/**
 * The addresses that AddressInfoParser reads from the printer information reply.
 */
internal enum class ParsedAddressType { MacAddress, WLANMacAddress, BluetoothAddress, BluetoothLEAddress, UsbSerialNumber, ProductSerialNumber }
