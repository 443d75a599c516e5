/*
 * Lets an app scan for, read, reset and set up a printer's WLAN settings over an already opened
 * setting device. internalOpen builds a WLanSettingControl from the port.
 * fetchNearbyAccessPointInfo, initSetting, loadCurrentInfo and setupConnection each start a
 * coroutine on the shared scope, take the device mutex, require the device to be open, and then
 * pass the work to that control with communicationTimeout. Their results and errors reach the
 * caller only when the returned Deferred is awaited. getServiceStatus reads the stored Bluetooth
 * LE information directly, without the mutex.
 */
package com.starmicronics.stario10.wlansetting

import android.content.Context
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarSettingDevice
import com.starmicronics.stario10.WLanSettingServiceStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.wlansetting.wlanSettingcontrol.WLanSettingControl
import com.starmicronics.stario10.internal.wlansetting.wlanSettingcontrol.WLanSettingControlFactory
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock

class StarWLanSetting(connectionSettings: StarConnectionSettings,
                      context: Context) : StarSettingDevice(connectionSettings, context) {
    private var serviceStatus: WLanSettingServiceStatus? = null

    /**
     * Builds a setting object from an existing device and copies its information across, because
     * the primary constructor only takes settings and context. getServiceStatus and internalOpen
     * can then use information the device already read.
     */
    constructor(starSettingDevice: StarSettingDevice) : this(
            connectionSettings = starSettingDevice.connectionSettings,
            context = starSettingDevice.context) {
        information = starSettingDevice.information
    }

    /**
     * Stays null until internalOpen succeeds, and is set only there. The private helpers below
     * treat null as an unexpected state.
     */
    private var wlanSettingControl: WLanSettingControl? = null

    /**
     * Called only from inside the mutex, after the open check. The null guard still catches an
     * open state that produced no control.
     */
    private fun internalFetchNearbyAccessPointInfo(): List<FoundAPInfo> {
        // Copied to a local so the null check smart-casts, since the property is a mutable var.
        val wlanSettingControl = this.wlanSettingControl
        if (wlanSettingControl == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { Logger.formatError(e) }
            throw e
        }
        return wlanSettingControl.scanAPs(communicationTimeout)
    }

    private fun internalInitSetting() {
        val wlanSettingControl = this.wlanSettingControl
        if (wlanSettingControl == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { Logger.formatError(e) }
            throw e
        }
        wlanSettingControl.resetWLan(communicationTimeout)
    }

    private fun internalLoadCurrentInfo(): CurrentWLanInfo {
        val wlanSettingControl = this.wlanSettingControl
        if (wlanSettingControl == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { Logger.formatError(e) }
            throw e
        }
        return wlanSettingControl.getCurrentWLanInfo(communicationTimeout)
    }

    private fun internalSetupConnection(apInfo: APInfo) {
        val wlanSettingControl = this.wlanSettingControl
        if (wlanSettingControl == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { Logger.formatError(e) }
            throw e
        }
        wlanSettingControl.setAPInfo(apInfo, communicationTimeout)
    }

    fun fetchNearbyAccessPointInfo(): Deferred<List<FoundAPInfo>> {
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        // Any exception thrown inside async, including the not-opened error, is not thrown here.
        // It is thrown to whoever awaits the Deferred.
        return scope.async {
            // Holding the shared device mutex means this scan cannot overlap any other operation
            // that uses the same mutex.
            getOrCreateMutex().withLock {
                if (!isOpened) {
                    StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                            .also { e ->
                                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                                throw e
                            }
                }

                internalFetchNearbyAccessPointInfo()
            }
        }
    }

    /**
     * Runs the base open first, then requires both port and information to be present. If either
     * is missing, open fails with an unknown-state error and no control is created.
     */
    override fun internalOpen(timeout: Int) {
        super.internalOpen(timeout)

        val port = this.port
        val information = this.information

        if (port == null || information == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { Logger.formatError(e) }
            throw e
        }

        wlanSettingControl = WLanSettingControlFactory.create(
                port = port
        )
    }

    // Only available when the printer reports the WLAN setting service over Bluetooth LE
    fun getServiceStatus() : WLanSettingServiceStatus?
    {
        // Returns a status only when information, its Bluetooth LE part and the
        // capWLanSettingService flag are all present and true. For example, with the flag false
        // the result is null even if a status value is stored.
        if (information != null && information?.bluetoothLEInformation != null &&
                information!!.bluetoothLEInformation!!.capWLanSettingService) {
            if (information != null && information!!.bluetoothLEInformation != null)
                return information!!.bluetoothLEInformation!!.wLanSettingServiceStatus
        }
        return null
    }

    /**
     * Runs resetWLan through the control with the same lock and open check as the other async
     * calls. The Deferred completes with Unit once the control returns.
     */
    fun initSetting(): Deferred<Unit> {
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        return scope.async {
            getOrCreateMutex().withLock {
                if (!isOpened) {
                    StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                            .also { e ->
                                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                                throw e
                            }
                }

                internalInitSetting()
            }
        }
    }

    /**
     * Returns whatever getCurrentWLanInfo reports; no caching or post-processing happens here.
     */
    fun loadCurrentInfo(): Deferred<CurrentWLanInfo> {
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        return scope.async {
            getOrCreateMutex().withLock {
                if (!isOpened) {
                    StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                            .also { e ->
                                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                                throw e
                            }
                }

                internalLoadCurrentInfo()
            }
        }
    }

    /**
     * apInfo is logged as a call parameter, then handed unchanged to setAPInfo under the lock.
     */
    fun setupConnection(apInfo: APInfo): Deferred<Unit> {
        Logger.newLogger(this).logInfo { Logger.formatParameters(apInfo) }
        return scope.async {
            getOrCreateMutex().withLock {
                if (!isOpened) {
                    StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                            .also { e ->
                                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                                throw e
                            }
                }

                internalSetupConnection(apInfo)
            }
        }
    }
}
