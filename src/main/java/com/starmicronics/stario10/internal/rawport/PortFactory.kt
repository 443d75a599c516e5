/*
 * Picks the RawPort implementation for an interface type and a target. For the SettingDevice
 * target only Bluetooth LE is accepted. Every other target maps Bluetooth, Bluetooth LE, LAN and
 * USB to their ports. Any other interface type is rejected with an argument exception, which is
 * logged. For USB, an accessory found for the identifier yields a direct port already bound to
 * that accessory; otherwise a generic USB port is created.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbDiscovery

internal class PortFactory {
    companion object {
        fun create(
            interfaceType: InterfaceType,
            identifier: String,
            context: Context,
            targetType: RawPortTarget,
            subIdentifiers: List<String>? = null
        ): RawPort {
            return when (targetType) {
                RawPortTarget.SettingDevice -> {
                    when (interfaceType) {
                        InterfaceType.BluetoothLE -> {
                            BleSettingPort(identifier, context)
                        }

                        else -> {
                            throw StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.errorText)
                                .also { Logger.newLogger(this).logInfo { NotSupportedSettingLog(it) } }
                        }
                    }
                }

                else -> {
                    when (interfaceType) {
                        InterfaceType.Bluetooth -> BluetoothRawPort(identifier)
                        InterfaceType.BluetoothLE -> BlePort(identifier, context)
                        // subIdentifiers is passed only to LanPort, so for every other interface
                        // it has no effect.
                        InterfaceType.Lan -> LanPort(identifier, subIdentifiers = subIdentifiers)
                        InterfaceType.Usb -> {
                            // The accessory lookup runs when the port is created, so which USB
                            // port class is returned depends on what is attached at that moment.
                            UsbDiscovery.findAccessory(identifier, context)?.let { accessory ->
                                UsbDirectRawPort(identifier, context).apply {
                                    setDevice(accessory)
                                }
                            } ?: UsbRawPort(identifier, context)
                        }

                        else -> {
                            throw StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.errorText)
                                .also { Logger.newLogger(this).logInfo { NotSupportedLog(it) } }
                        }
                    }
                }
            }
        }
    }
}
