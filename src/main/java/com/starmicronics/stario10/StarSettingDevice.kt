/*
 * Opens a connection to the device named by the connection settings, checks that its model
 * supports port access, and then wraps the raw port so callers can write and read bytes. The
 * public async methods run on a background coroutine scope, and each takes one shared mutex, so
 * open, close, write and read never overlap. Write and read throw unless an open has succeeded,
 * and close does nothing when the device is not open. Each open shares one timeout budget across
 * its steps. Printer information passed to the internal constructor can let the open skip model
 * detection.
 */
package com.starmicronics.stario10

import android.content.Context

import androidx.annotation.IntRange

import com.starmicronics.stario10.internal.PortRegistry
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerspec.PrinterSpecFactory
import com.starmicronics.stario10.internal.printerspec.isPortOpenSupported
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.RawPortTarget
import com.starmicronics.stario10.internal.settingdeviceport.SettingDevicePort
import com.starmicronics.stario10.internal.settingdeviceport.SettingDevicePortFactory
import com.starmicronics.stario10.internal.util.Stopwatch

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class StarSettingDevice(
    val connectionSettings: StarConnectionSettings,
    val context: Context
) {

    var openTimeout: Int = 10000

    var communicationTimeout: Int = 10000

    /**
     * Created on first use rather than at construction, and only ever read through
     * getOrCreateMutex.
     */
    private var mutex: Mutex? = null

    /**
     * Synchronized so that two threads making their first call at the same time get the same Mutex
     * instead of each creating one.
     */
    @Synchronized
    protected fun getOrCreateMutex(): Mutex {
        mutex = mutex ?: Mutex()
        return mutex!!
    }

    /**
     * A SupervisorJob keeps one failed call from cancelling the scope, so later calls still run
     * and each failure reaches only its own Deferred.
     */
    private val job: CompletableJob = SupervisorJob()

    protected val scope = CoroutineScope(Dispatchers.Default + job)

    protected var isOpened = false

    @get:IntRange(from = -127, to = 0)
    var bleRssi: Int = -127
        get() {
            // Falls back to -127, the lowest value in the range, when there is no information or
            // no Bluetooth LE data yet.
            return information?.bluetoothLEInformation?.rssi ?: -127
        }
        private set

    override fun toString(): String {
        return "openTimeout : $openTimeout, communicationTimeout : $communicationTimeout, connectionSettings : {$connectionSettings}, information : {$information}"
    }

    fun openAsync(): Deferred<Unit> {
        Logger.newLogger(this).logInfo {
            Logger.formatParameters(
                connectionSettings
            )
        }
        return scope.async {
            getOrCreateMutex().withLock {
                // The opened check sits inside the lock, so of two concurrent opens the second one
                // sees the first one's result and throws.
                if (isOpened) throw StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.errorText).apply {
                    Logger.newLogger(this@async).logInfo {
                        Logger.formatError(this@apply)
                    }
                }
                internalOpen(openTimeout)
            }
        }
    }

    fun closeAsync(): Deferred<Unit> {
        Logger.newLogger(this).logInfo {
            Logger.formatParameters()
        }
        return scope.async {
            getOrCreateMutex().withLock {
                if (isOpened) {
                    internalClose()
                }
            }
        }
    }

    fun writeAsync(
        data: List<Byte>,
        timeout: Int
    ): Deferred<Unit> {
        return scope.async {
            getOrCreateMutex().withLock {
                if (!isOpened) {
                    throw StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText).apply {
                        Logger.newLogger(this@async).logInfo {
                            Logger.formatError(this@apply)
                        }
                    }
                }
                internalWrite(data,timeout)
            }
        }
    }

    fun readAsync(@IntRange(from = 1) size: Int): Deferred<List<Byte>> {
        return scope.async {
            getOrCreateMutex().withLock {
                if (!isOpened) {
                    throw StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText).apply {
                        Logger.newLogger(this@async).logInfo {
                            Logger.formatError(this@apply)
                        }
                    }
                } else {
                    // Returns the bytes from the port as the Deferred's value.
                    return@withLock internalRead(size)
                }
            }
        }
    }

    var information: StarPrinterInformation? = null
        internal set

    internal var port: SettingDevicePort? = null

    open fun internalOpen(timeout: Int) {
        val stopwatch = Stopwatch().apply { start() }
        // Each step gets whatever is left of the timeout. For example, with 10000 ms, if opening
        // the port takes 3000 ms, detection gets 7000 ms, and connect gets what remains after
        // that.
        val rawPort = PortRegistry.openPort(connectionSettings.interfaceType, connectionSettings.identifier, timeout - stopwatch.elapsed().toInt(), context,RawPortTarget.SettingDevice)
        try {
            val information = getPrinterSpec(rawPort, timeout - stopwatch.elapsed().toInt(), context)
            Logger.newLogger(this).logInfo {
                "information - $information"
            }
            // Detection can succeed for a model that still does not allow port access, so this is
            // checked separately.
            if (!information.model.isPortOpenSupported()) {
                throw StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.errorText).apply {
                    Logger.newLogger(this@StarSettingDevice).logInfo {
                        Logger.formatError(this@apply)
                    }
                }
            }
            port = SettingDevicePortFactory.create(rawPort)
            port!!.connect(timeout - stopwatch.elapsed().toInt())
            // Information and the opened flag are set only after connect succeeds, so a failed
            // open leaves the device closed.
            this.information = information
            isOpened = true
        } catch (e: Exception) {
            rawPort.close()
            PortRegistry.removePort(rawPort)
            port = null
            throw e
        }
    }

    private fun internalClose() {
        // The port is closed before it is removed from the registry, and the device is then marked
        // closed.
        port?.close()
        port?.let { PortRegistry.removePort(it) }
        isOpened = false
    }

    private fun internalWrite(data: List<Byte>, timeout: Int) {
        // A missing port while opened is treated as an unexpected internal state, not a caller
        // error.
        val port = this.port ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState()).apply {
            Logger.newLogger(this@StarSettingDevice).logInfo {
                Logger.formatError(this@apply)
            }
        }
        port.writeBytes(data, timeout)
    }

    private fun internalRead(size: Int): List<Byte> {
        val port = this.port ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState()).apply {
            Logger.newLogger(this@StarSettingDevice).logInfo {
                Logger.formatError(this@apply)
            }
        }
        return port.readBytes(size)
    }

    private fun getPrinterSpec(port: RawPort, timeout: Int, context: Context): StarPrinterInformation {
        val stopwatch = Stopwatch().apply { start() }
        // Returns the existing information object without probing when its model and emulation are
        // both known and detection was not provisional. Otherwise, it fills that object in place
        // or a new one.
        val printerInformation = information ?: StarPrinterInformation()
        val model = printerInformation.model
        val isProvisional = printerInformation.modelDetectionInformation?.isProvisional ?: false
        if (model != StarPrinterModel.Unknown &&
            printerInformation.emulation != StarPrinterEmulation.Unknown &&
            !isProvisional
        ) return printerInformation
        val printerSpec = PrinterSpecFactory.create(port, context)
        // The timeout is set before the spec's detection results are read below, using the budget
        // left after the cache check.
        printerSpec.timeout = timeout - stopwatch.elapsed().toInt()
        // If either the model or the emulation cannot be determined, the device is rejected as
        // unsupported, and the information is left unchanged.
        if (printerSpec.modelDetectionInformation.model == StarPrinterModel.Unknown ||
            printerSpec.emulation == StarPrinterEmulation.Unknown
        ) {
            throw StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.errorText).apply {
                Logger.newLogger(this@StarSettingDevice).logInfo {
                    Logger.formatError(this@apply)
                }
            }
        }
        printerInformation.modelDetectionInformation = printerSpec.modelDetectionInformation
        printerInformation.model = printerSpec.modelDetectionInformation.model
        printerInformation.emulation = printerSpec.emulation
        return printerInformation
    }

    /**
     * Seeds information so that a later open can reuse known model and emulation data.
     */
    internal constructor(
        information: StarPrinterInformation?,
        connectionSettings: StarConnectionSettings,
        context: Context
    ) : this(connectionSettings, context) {
        this.information = information
    }
}
