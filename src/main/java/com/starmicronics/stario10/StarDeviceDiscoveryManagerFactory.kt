/*
 * Chooses the printer discovery manager for an interface type. LAN, Bluetooth and BluetoothLE each
 * get their own manager. Any other type, which among the current InterfaceType values is Usb, is
 * logged and then rejected with StarIO10ArgumentException carrying the NotSupportedInterface
 * message.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BleDiscovery
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscovery
import com.starmicronics.stario10.internal.stardevicediscoverymanager.LanDiscoveryManager

/**
 * The private constructor leaves create in the companion as the only way to use the class.
 */
class StarDeviceDiscoveryManagerFactory private constructor() {
    companion object {
        /**
         * A printer discovery manager for one interface. Throws StarIO10ArgumentException for an
         * interface without one.
         */
        fun create(interfaceType: InterfaceType, context: Context): StarDeviceDiscoveryManager {
            // Logs the requested interface before choosing a manager, so a rejected type is logged
            // too.
            Logger.newLogger(this).logInfo {
                Logger.formatParameters(interfaceType)
            }

            return when (interfaceType) {
                InterfaceType.Lan -> LanDiscoveryManager(context)
                InterfaceType.Bluetooth -> BluetoothDiscovery(context)
                InterfaceType.BluetoothLE -> BleDiscovery(context)
                else -> {
                    // also logs the exception before it is thrown, so a rejected interface shows
                    // up in the log.
                    throw StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.errorText).also {
                        Logger.newLogger(this).logInfo {
                            Logger.formatError(it)
                        }
                    }
                }
            }
        }
    }
}
