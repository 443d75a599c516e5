/*
 * Runs several discovery managers as one scan. startScan first tries every 10 ms to start each
 * waiting manager until all have started or the token is cancelled. Each manager gets a wrapper
 * callback that passes found devices to the caller and removes the manager from the started list
 * when it finishes. startScan then polls every 10 ms until that list is empty, stops the managers
 * once if cancelled, and only then reports a single finish. managersLock guards the started list,
 * which this loop and the managers' callbacks share.
 */
package com.starmicronics.stario10.internal.starsettingdevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.StarSettingDevice
import com.starmicronics.stario10.StarSettingDeviceDiscoveryManager
import com.starmicronics.stario10.internal.util.CancellationToken
import kotlinx.coroutines.delay

internal class MultiManagerSettingDeviceDiscovery(
    private val managers: List<StarSettingDeviceDiscoveryManager>,
    context: Context,
) : DeviceDiscoveryManagerBase(context) {
    private val managersLock = Object()

    override fun stopPlatformScan() {
        managers.forEach {
            if (it is DeviceDiscoveryManagerBase) {
                it.stopPlatformScan()
            }
        }
    }

    override suspend fun startScan(
        callback: StarSettingDeviceDiscoveryManager.Callback,
        cancellationToken: CancellationToken
    ) {
        val waitingList = managers.toMutableList()
        val startedManagers = mutableListOf<StarSettingDeviceDiscoveryManager>()
        while (!cancellationToken.isCancelled) {
            // Iterates over a snapshot because waitingList is changed inside the loop.
            waitingList.toList().forEach { scanManager ->
                scanManager.callback = ManagerCallback(callback, startedManagers, scanManager)
                // Every manager uses this instance's discoveryTime.
                scanManager.discoveryTime = discoveryTime
                // Starting and adding under managersLock keeps a finish callback on another thread
                // from removing a manager before it has been added.
                synchronized(managersLock) {
                    try {
                        scanManager.startDiscovery()
                        startedManagers.add(scanManager)
                        waitingList.remove(scanManager)
                    } catch (e: Exception) {
                        // A manager that fails to start stays in the waiting list and is retried.
                    }
                }

            }
            if (waitingList.isEmpty()) {
                break
            } else {
                delay(10L)
            }
        }
        // Makes sure stopDiscovery is sent to the started managers only once, not on every 10 ms
        // poll.
        var requestedStop = false
        while (true) {
            // Exits only after every started manager has reported its finish through
            // ManagerCallback. If the scan is cancelled before any manager starts, the list is
            // empty, this loop ends at once, and the caller still gets onDiscoveryFinished.
            if (startedManagers.isEmpty()) {
                break
            } else {
                if (cancellationToken.isCancelled && !requestedStop) {
                    synchronized(managersLock) {
                        startedManagers.forEach { scanManager ->
                            scanManager.stopDiscovery()
                        }
                    }
                    requestedStop = true
                }
            }
            delay(10L)
        }
        // Called exactly once per startScan, after all the inner managers have finished.
        callback.onDiscoveryFinished()
    }


    private inner class ManagerCallback(
        private val callback: StarSettingDeviceDiscoveryManager.Callback,
        private val startedManagers: MutableList<StarSettingDeviceDiscoveryManager>,
        private val manager: StarSettingDeviceDiscoveryManager,
    ) : StarSettingDeviceDiscoveryManager.Callback {

        override fun onSettingDeviceFound(settingDevice: StarSettingDevice) {
            callback.onSettingDeviceFound(settingDevice)
        }

        /**
         * Removes the manager under the same lock used when starting and stopping managers, so the
         * polling loop sees a consistent list.
         */
        override fun onDiscoveryFinished() {
            synchronized(managersLock) {
                startedManagers.remove(manager)
            }
        }
    }
}
