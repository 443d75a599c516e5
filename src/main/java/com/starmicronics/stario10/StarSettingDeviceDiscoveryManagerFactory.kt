/*
 * Builds setting-device discovery managers from a list of interface types. The public create
 * rejects an empty list after logging the error, removes duplicates, and returns either a single
 * manager or a multi-manager that wraps one manager per distinct type. The private create maps
 * each type to a concrete manager. Only BluetoothLE maps to a manager, so any other type in the
 * list makes the call throw.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.starsettingdevicediscoverymanager.BleSettingDeviceDiscoveryManager
import com.starmicronics.stario10.internal.starsettingdevicediscoverymanager.MultiManagerSettingDeviceDiscovery

class StarSettingDeviceDiscoveryManagerFactory private constructor() {
    companion object {
        fun create(interfaceTypes: List<InterfaceType>, context: Context): StarSettingDeviceDiscoveryManager {
            Logger.newLogger(this).logInfo {
                Logger.formatParameters(interfaceTypes)
            }

            if (interfaceTypes.isEmpty()) {
                StarIO10ArgumentException(StarIO10ErrorMessage.InterfaceIsNotSpecified.errorText).also {
                    Logger.newLogger(this).logInfo {
                        Logger.formatError(it)
                    }

                    throw it
                }
            }

            val distinctInterfaceTypes = interfaceTypes.distinct()

            return if (distinctInterfaceTypes.count() == 1) {
                // Indexing the original list works here because, with one distinct value, every
                // element equals it; for example, [BluetoothLE, BluetoothLE] yields one
                // BleSettingDeviceDiscoveryManager.
                create(interfaceTypes[0], context)
            } else {
                val settingDeviceDiscoveryManagerList = ArrayList<StarSettingDeviceDiscoveryManager>()

                for (interfaceType in distinctInterfaceTypes) {
                    // An unsupported type throws here before the multi-manager is built, so no
                    // partial wrapper is returned.
                    settingDeviceDiscoveryManagerList.add(create(interfaceType, context))
                }

                MultiManagerSettingDeviceDiscovery(settingDeviceDiscoveryManagerList, context)
            }

        }

        private fun create(interfaceType: InterfaceType, context: Context): StarSettingDeviceDiscoveryManager {
            Logger.newLogger(this).logInfo {
                Logger.formatParameters(interfaceType)
            }

            return when (interfaceType) {
                InterfaceType.BluetoothLE -> {
                    BleSettingDeviceDiscoveryManager(context)
                }
                else -> {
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
