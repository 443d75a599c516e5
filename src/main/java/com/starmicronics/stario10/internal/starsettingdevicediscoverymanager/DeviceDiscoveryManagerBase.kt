package com.starmicronics.stario10.internal.starsettingdevicediscoverymanager

import android.content.Context

import com.starmicronics.stario10.StarSettingDevice
import com.starmicronics.stario10.StarSettingDeviceDiscoveryManager
import com.starmicronics.stario10.StarSettingDeviceDiscoveryManager.Callback
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.AbstractTask
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.CancellationToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal abstract class DeviceDiscoveryManagerBase(
    val context: Context
) : AbstractTask(), StarSettingDeviceDiscoveryManager {

    /**
     * Discovery time getters and setters
     */
    override var discoveryTime: Int
        get() = timeout
        set(value) {
            // Discovery time is stored as the task's timeout, so reads and writes both go through
            // it.
            timeout = value
        }

    /**
     * If true, devices whose identifier has already been discovered are reported again.
     */
    override var isEnabledFindSameDevice: Boolean = false

    /**
     * Callback notifying the device discovery
     */
    override var callback: Callback? = null

    /**
     * Guards discoveredDevices
     */
    private val lock: Object = Object()
    /**
     * Only touched under lock in onSettingDeviceFound, so the duplicate check and the add happen
     * as one step. Cleanup empties it, so a later discovery reports every device again.
     */
    private val discoveredDevices: ByteQueue<StarSettingDevice> = ByteQueue()

    /**
     * Setting devices discovered so far
     */
    private val settingDevices: Collection<StarSettingDevice>
        get() = discoveredDevices.items()

    /**
     * Notifies discovery has finished
     */
    private fun notifyFinished() {
        // Log callback has been called
        if (callback != null) {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }
        callback?.onDiscoveryFinished()
    }

    /**
     * Called when Setting Device is found
     */
    private fun reportDeviceFound(settingDevice: StarSettingDevice) {
        // Log callback has been called
        if (callback != null) {
            Logger.newLogger(this).logInfo { Logger.formatParameters(settingDevice) }
        }
        callback?.onSettingDeviceFound(settingDevice)
    }

    /**
     * Devices match on connection identifier alone. This is a linear scan and is only called while
     * lock is held.
     */
    private fun isKnownDevice(settingDevice: StarSettingDevice): Boolean {
        for (known in settingDevices) {
            if (known.connectionSettings.identifier == settingDevice.connectionSettings.identifier) {
                return true
            }
        }
        return false
    }

    override suspend fun execute(cancellationToken: CancellationToken) {
        startScan(object : Callback {
            override fun onDiscoveryFinished() {
                // Callbacks always reach the main thread, whatever thread the scan reports from.
                taskScope.launch {
                    withContext(Dispatchers.Main) {
                        notifyFinished()
                    }
                }
            }

            override fun onSettingDeviceFound(settingDevice: StarSettingDevice) {
                synchronized(lock) {
                    // Don't report the same device twice.
                    if (isKnownDevice(settingDevice) && !isEnabledFindSameDevice) {
                        return
                    }

                    // If discovery is cancelled, don't report the new devices.
                    if (cancellationToken.isCancelled) {
                        return
                    }

                    // Update the setting device list.
                    discoveredDevices.add(settingDevice)

                    // Report device found.
                    taskScope.launch {
                        withContext(Dispatchers.Main) {
                            reportDeviceFound(settingDevice)
                        }
                    }
                }
            }

        }, cancellationToken)
    }

    /**
     * Starts scanning
     *
     * @param[callback] Callback notifying the device discovery
     * @param[cancellationToken] [CancellationToken] to cancel discovery
     */
    abstract suspend fun startScan(
        callback: Callback,
        cancellationToken: CancellationToken
    )

    /**
     * Stops the platform scan
     */
    abstract fun stopPlatformScan()

    /**
     * Cleans up the saved variables
     */
    override fun cleanup() {
        // Stop platform scanning
        stopPlatformScan()
        // Clear discovered devices
        discoveredDevices.clear()
    }

    override fun startDiscovery() {
        // Log startDiscovery() was called
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        start()
    }

    override fun stopDiscovery() {
        // Log stopDiscovery() was called
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        // Taking lock makes stop() wait for a device report that is already being recorded.
        // Reports already posted to the main thread can still arrive afterwards.
        synchronized(lock) {
            stop()
        }
    }
}
