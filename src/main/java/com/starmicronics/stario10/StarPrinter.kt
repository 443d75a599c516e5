/*
 * Manages one printer connection. openAsync finds a raw port, trying the stored identifiers of
 * other interfaces when autoSwitchInterface is set, then detects the model and emulation, wraps
 * the port in a printer port and control object, and starts a device monitor. Every public
 * operation returns a Deferred started on a private coroutine scope. Each one takes a single
 * lazily created Mutex, which is also handed to the setting object and the monitor, and checks
 * `opened` while holding it. Timeouts are millisecond budgets; stopwatches subtract the time each
 * step has already used from the budget left for the next step. disconnect tears the connection
 * down, and it runs from closeAsync or when the monitor reports a communication error.
 */
package com.starmicronics.stario10

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build

import com.starmicronics.stario10.internal.PortRegistry
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.autoswitchinterface.ConnectionIdentifierStore
import com.starmicronics.stario10.internal.autoswitchinterface.DeviceInformation
import com.starmicronics.stario10.internal.command.PrintArea
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.monitor.BaseMonitor
import com.starmicronics.stario10.internal.monitor.DeviceMonitor
import com.starmicronics.stario10.internal.monitor.MutexPrinterMonitor
import com.starmicronics.stario10.internal.printercontrol.PrinterControl2
import com.starmicronics.stario10.internal.printercontrol.PrinterControlFactory
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerport.PrinterPortFactory
import com.starmicronics.stario10.internal.printerspec.PrinterSpecFactory
import com.starmicronics.stario10.internal.printerspec.getBluetoothLeConnectDelay
import com.starmicronics.stario10.internal.printerspec.isPortOpenSupported
import com.starmicronics.stario10.internal.printerspec.isBluetoothLeWriteWithoutResponse
import com.starmicronics.stario10.internal.printerspec.isAutoSwitchInterfaceSupported
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.starxpandcommand.StarXpandCommandParser
import com.starmicronics.stario10.internal.util.AddressNormalizer
import com.starmicronics.stario10.internal.util.IdentifierCodec
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.spooler.SpoolJobInfo
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscovery

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the connection state: the port, printer control and monitor are built by internalOpen and
 * used by the public async calls.
 */
class StarPrinter {

    /**
     * All values are milliseconds. They are read only by openRawPortWithAutoSwitchInterface:
     * DEFAULT_CONNECT_INTERVAL is the per-attempt base for USB and Bluetooth and for
     * recordOpenError on other interfaces.
     */
    companion object {
        // Specific timeout constant
        private const val DEFAULT_CONNECT_INTERVAL = 2000
        /**
         * Per-attempt base for LAN attempts and LAN searches; each retry round adds 1000.
         */
        private const val LAN_CONNECT_INTERVAL = 1000
        /**
         * Lower bound for a BLE attempt before the round bonus is added, and the base interval
         * recordOpenError uses for BLE.
         */
        private const val BLUETOOTH_LE_INTERVAL = 4500
        /**
         * Upper bound for a BLE attempt before the round bonus; a later round can therefore exceed
         * it by round * 1000.
         */
        private const val MAX_CONNECT_TIMEOUT = 15000
    }

    /**
     * Fixed at construction; identifier and interfaceType drive every open, and
     * autoSwitchInterface selects the stored-identifier path.
     */
    val connectionSettings: StarConnectionSettings
    val context: Context
    /**
     * May come from the constructor. getPrinterSpec updates this same object in place when it has
     * to detect the model, and internalOpen assigns it once the printer port is open, before the
     * control and monitor are built.
     */
    var information: StarPrinterInformation? = null
        private set
    /**
     * Replaced with an empty detail at the start of openAsync, closeAsync and the print, status
     * and configuration calls, but not by writeAsync or readAsync. Only a failed auto-switch open
     * fills it, with the per-interface errors.
     */
    var errorDetail: StarIO10ErrorDetail = StarIO10ErrorDetail()
        private set
    /**
     * Whole budget for internalOpen, shared by the BLE pairing lookup, the port search, model
     * detection and port open.
     */
    var openTimeout = 10000

    /**
     * Used by both printAsync overloads and by printRawDataAsync; writeAsync takes its own timeout
     * argument instead.
     */
    var printTimeout = 30000

    /**
     * Used by getStatusAsync and both spool job status calls.
     */
    var getStatusTimeout = 5000

    /**
     * Used by setStarConfigurationAsync, getStarConfigurationAsync and
     * getDefaultStarConfigurationAsync.
     */
    var starConfigurationTimeout = 90000

    /**
     * A SupervisorJob keeps one failed async call from cancelling the scope or other calls. The
     * exception stays in that call's Deferred and is rethrown on await.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + job)
    /**
     * Created on first use by getMutex and never replaced, so public calls, the monitor and the
     * setting object all hold the same lock.
     */
    private var mutex: Mutex? = null

    /**
     * Each of the four delegate setters forwards the new value to the monitor only while opened.
     * Before open the value is just stored, and initializeMonitor hands all four to the monitor
     * during open. readAsync refuses to run while any delegate is non-null.
     */
    var printerDelegate: PrinterDelegate? = null
        set(value) {
            field = value
            if (opened) {
                getMonitor().printerDelegate = value
            }
        }

    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            if (opened) {
                getMonitor().drawerDelegate = value
            }
        }

    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            if (opened) {
                getMonitor().inputDeviceDelegate = value
            }
        }

    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            if (opened) {
                getMonitor().displayDelegate = value
            }
        }

    /**
     * Without printer information, the first open must detect the model and emulation from the
     * printer.
     */
    constructor(connectionSettings: StarConnectionSettings, context: Context) {
        this.connectionSettings = connectionSettings
        this.context = context
    }

    /**
     * Supplying information whose model and emulation are known, and not marked provisional, lets
     * getPrinterSpec skip detection. Its connectionIdentifier is preferred by getStoredRawPort
     * when complete.
     */
    constructor(information: StarPrinterInformation?, connectionSettings: StarConnectionSettings, context: Context): this(connectionSettings, context) {
        this.information = information
    }

    /**
     * Built lazily by getMonitor. disconnect never clears it, so one monitor serves every open of
     * this instance.
     */
    private var monitor: DeviceMonitor? = null
    /**
     * Assigned in internalOpen just before the printer port opens, and cleared there if any later
     * open step throws.
     */
    private var port: PrinterPort? = null
    /**
     * Used by printing, spool and configuration calls; getStatusAsync, writeAsync and readAsync go
     * through port instead.
     */
    private var printerControl: PrinterControl2? = null
    /**
     * Set to true only as the last step of a successful internalOpen and back to false by
     * disconnect; every public call except closeAsync rejects with NotOpened while it is false.
     */
    private var opened = false

    // Only available while a port is open and the printer offers a configurable function
    var setting: StarPrinterSetting? = null
        get() {
            // Without a printer port there is nothing to configure, so callers get null instead of
            // a stale setting.
            if (port == null) {
                return null
            }
            val currentSetting = field
            // A setting that reports no available function is hidden as null too; a null field
            // falls through and is returned as null.
            if (currentSetting != null && !currentSetting.existsAvailableFunction()) {
                return null
            }
            return field
        }
        private set

    /**
     * Passed with every printAsync command to the StarXpandCommandParser; null is passed through
     * unchanged.
     */
    var template: String? = null


    /**
     * The steps run in order: BLE pairing check, raw port search, model detection, support checks,
     * printer port open, identifier storage, then control, setting and monitor. Every step
     * receives timeout minus the time measured so far. Exceptions thrown while finding the raw
     * port propagate directly. Failures after that close the raw port in the catch below.
     */
    private fun internalOpen(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        var usedTimeout = timeout

        // Only BLE checks the bonded devices; the result only decides whether the lookup time is
        // charged as described below.
        if (connectionSettings.interfaceType == InterfaceType.BluetoothLE) {
            var found = false
            try {
                // Both sides are normalized, so the configured identifier and the bonded address
                // compare equal even when written in different formats. Any exception in the
                // lookup leaves found false.
                val identifier = AddressNormalizer.normalize(connectionSettings.identifier)
                val devices = BluetoothDiscovery.findBondedDevices(InterfaceType.BluetoothLE)
                for (device in devices) {
                    val address = AddressNormalizer.normalize(device.address)
                    if (identifier.compareTo(address) == 0) {
                        found = true
                        break
                    }
                }
            } catch (e: Exception) {
            }

            // A BLE printer that is not paired loses the lookup time from its open timeout
            if (!found) {
                // Example: openTimeout 10000 and a lookup of 300 ms gives usedTimeout 9700 for the
                // remaining steps.
                usedTimeout -= stopwatch.elapsed().toInt()
                // Counted from zero again, so that the later steps do not charge the lookup twice
                stopwatch.start()
                stopwatch.pause()
            }
        }

        // With autoSwitchInterface, the stored identifiers are tried first. A null result means
        // none were stored, so the elvis falls back to opening the configured interface directly.
        // A failed auto-switch search throws instead of falling back.
        val rawPort = when {
            connectionSettings.autoSwitchInterface -> getStoredRawPort(usedTimeout - stopwatch.elapsed().toInt(), context)
            else -> null
        } ?: PortRegistry.openPort(
            interfaceType = connectionSettings.interfaceType,
            identifier = connectionSettings.identifier,
            timeout = usedTimeout - stopwatch.elapsed().toInt(),
            context = context
        )

        // The stopwatch was paused only in the unpaired BLE branch; in every other case it is
        // still running here.
        if (!stopwatch.isRunning) { stopwatch.resume() }
        try {
            // May return the existing information unchanged when the model and emulation are
            // already known.
            val result = getPrinterSpec(rawPort, usedTimeout - stopwatch.elapsed().toInt(), context)
            Logger.newLogger(this).logInfo { Logger.formatParameters(result) }

            // A model that fails isPortOpenSupported is rejected. The catch below then closes and
            // releases the raw port.
            if (!result.model.isPortOpenSupported())
            {
                val e = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.errorText)
                Logger.newLogger(this).logInfo { e.toString() }
                throw e
            }
            if (rawPort is BluetoothLeRawPort) {
                // For BLE, a model whose writes go without response gets WRITE_TYPE_NO_RESPONSE,
                // and a positive getBluetoothLeConnectDelay value is slept in milliseconds before
                // the printer port is built. The sleep blocks a Dispatchers.Default thread.
                if (result.model.isBluetoothLeWriteWithoutResponse()) {
                    rawPort.writeMode = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                }
                val waitTimeout = result.model.getBluetoothLeConnectDelay()
                if (waitTimeout > 0) {
                    Thread.sleep(waitTimeout.toLong())
                }
            }
            // The factory picks the printer port type from the detected emulation and model.
            val printerPort = PrinterPortFactory.createPort(rawPort, result.emulation, result.model)
            port = printerPort
            // The field is set before opening, so the catch can clear it if the open fails.
            printerPort.open(usedTimeout - stopwatch.elapsed().toInt())

            // The printer's own identifiers are read over the open port and stored with the
            // identifier the caller configured. Keeping them in result.connectionIdentifier lets
            // the next open on this instance use them in getStoredRawPort without a store lookup.
            if (result.model.isAutoSwitchInterfaceSupported() && connectionSettings.autoSwitchInterface) {
                val interfaceIdentifier = ConnectionIdentifierStore.queryIdentifier(printerPort, usedTimeout - stopwatch.elapsed().toInt())
                interfaceIdentifier.specifiedIdentifier = connectionSettings.identifier
                ConnectionIdentifierStore.saveIdentifier(interfaceIdentifier, context)
                result.connectionIdentifier = interfaceIdentifier
            }
            information = result

            // The control object wraps the same printer port; printing and spool calls go through
            // it.
            val control = PrinterControlFactory.create(printerPort, result.model)
            printerControl = control
            // The setting object and, through getMonitor, the monitor receive this same Mutex, so
            // they hold the lock that guards the public calls.
            val lock = getMutex()
            setting = StarPrinterSetting(printerPort, result, control, context, scope, lock)
            // Runs before opened becomes true, so the delegate setters do not forward to the
            // monitor while it is being connected here.
            initializeMonitor()

            // Set last, so an exception anywhere above leaves the printer marked not opened.
            opened = true

        } catch (e: Exception) {
            // The raw port is closed and removed from the registry, so a later open does not find
            // it. The original exception is then rethrown unchanged.
            rawPort.close()
            PortRegistry.removePort(rawPort)
            port = null
            throw e
        }
    }

    /**
     * Sends bytes straight through the printer port, bypassing printerControl. A null port raises
     * an unexpected-state error.
     */
    private fun internalWrite(data: List<Byte>, timeout: Int) {
        this.port?.write(data, timeout) ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    /**
     * Reads up to size bytes from the printer port; a null port raises an unexpected-state error.
     */
    private fun internalRead(size: Int): List<Byte> {
        return this.port?.read(size) ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    /**
     * Unlike the print calls, this does not reset errorDetail and uses its timeout argument
     * (default 10000 ms) instead of printTimeout.
     */
    fun writeAsync(data: List<Byte>, timeout: Int = 10000): Deferred<Unit> {
        Logger.newLogger(this).logInfo { Logger.formatParameters(data) }
        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                internalWrite(data, timeout)
            }
        }
    }

    /**
     * Unlike writeAsync, this also requires that no delegate is set; the check is repeated on
     * every call.
     */
    fun readAsync(size: Int): Deferred<List<Byte>> {
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        return scope.async {
            getMutex().withLock {
                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }

                if (printerDelegate != null || drawerDelegate != null || inputDeviceDelegate != null || displayDelegate != null) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.MethodNotAvailableDuringMonitoringPrinter.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalRead(size)
            }
        }
    }

    /**
     * errorDetail is cleared before the AlreadyOpened check, so auto-switch errors from an earlier
     * failed open are dropped even when this call is rejected.
     */
    fun openAsync(): Deferred<Unit> {
        Logger.newLogger(this).logInfo { Logger.formatParameters(connectionSettings) }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()
                if (opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalOpen(openTimeout)
            }
        }
    }

    /**
     * Closing a printer that is not opened completes normally and does nothing else.
     */
    fun closeAsync(): Deferred<Unit> {
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (opened) {
                    disconnect()
                    return@withLock
                }
            }
        }
    }

    /**
     * The command text is parsed with the current emulation, model and template into bytes, which
     * are then written through printerControl with printTimeout.
     */
    fun printAsync(command: String): Deferred<Unit> {
        Logger.newLogger(this).logInfo { Logger.formatParameters(command) }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                val data = information?.let {
                    return@let StarXpandCommandParser(it.emulation, it.model)
                        .parseCommand(command, template).toList()
                } ?: run {
                    val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalPrint(data, printTimeout)
            }
        }
    }

    /**
     * Same parsing as printAsync, but the bytes go to spoolPrint with the job settings, and the
     * Deferred returns the Int that spoolPrint yields.
     */
    fun printAsync(command: String, starSpoolJobSettings: StarSpoolJobSettings): Deferred<Int> {
        Logger.newLogger(this).logInfo { Logger.formatParameters(command) }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                val data = information?.let {
                    return@let StarXpandCommandParser(it.emulation, it.model)
                        .parseCommand(command, template).toList()
                } ?: run {
                    val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalSpoolPrint(data, starSpoolJobSettings, printTimeout)
            }
        }
    }

    /**
     * The bytes are not parsed. They go through printerControl.write with printTimeout, while
     * writeAsync writes through the printer port.
     */
    fun printRawDataAsync(data: List<Byte>): Deferred<Unit> {
        Logger.newLogger(this).logInfo { Logger.formatParameters(data) }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalPrint(data, printTimeout)
            }
        }
    }

    /**
     * The status is read from the printer port, not through printerControl.
     */
    fun getStatusAsync(): Deferred<StarPrinterStatus> {
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalGetStatus(getStatusTimeout)
            }
        }
    }

    /**
     * Looks up a single job id through printerControl with getStatusTimeout.
     */
    fun getSpoolJobStatusAsync(jobId: Int): Deferred<StarSpoolJobStatus> {
        Logger.newLogger(this).logInfo { Logger.formatParameters(jobId) }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalGetSpoolJobStatus(jobId, getStatusTimeout)
            }
        }
    }

    /**
     * size is passed unchanged to printerControl.getSpoolJobStatusList.
     */
    fun getSpoolJobStatusListAsync(size: Int): Deferred<List<StarSpoolJobStatus>> {
        Logger.newLogger(this).logInfo { Logger.formatParameters(size) }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalGetSpoolJobStatusList(size, getStatusTimeout)
            }
        }
    }

    /**
     * The configuration string goes to printerControl unchanged, with starConfigurationTimeout.
     */
    fun setStarConfigurationAsync(starConfiguration: String): Deferred<StarConfigurationSetResult> {
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalSetStarConfiguration(starConfiguration, starConfigurationTimeout)
            }
        }
    }

    /**
     * Reads the user area; password may be null and is passed through as given.
     */
    fun getStarConfigurationAsync(password: String? = null): Deferred<String> {
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalGetStarConfiguration(PrintArea.User, password, starConfigurationTimeout)
            }
        }
    }

    /**
     * Reads the factory area, which never takes a password.
     */
    fun getDefaultStarConfigurationAsync(): Deferred<String> {
        Logger.newLogger(this).logInfo { Logger.formatParameters() }
        return scope.async {
            getMutex().withLock {
                errorDetail = StarIO10ErrorDetail()

                if (!opened) {
                    val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.errorText)
                    Logger.newLogger(this).logInfo { e.toString() }
                    throw e
                }
                return@withLock internalGetStarConfiguration(PrintArea.Factory, null, starConfigurationTimeout)
            }
        }
    }

    /**
     * Shared by printAsync and printRawDataAsync; a null printerControl raises an unexpected-state
     * error.
     */
    private fun internalPrint(data: List<Byte>, timeout: Int) {
        printerControl?.write(data, timeout) ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    private fun internalSpoolPrint(data: List<Byte>, settings: StarSpoolJobSettings, timeout: Int): Int {
        // appInfo is the app label when labelRes is set, otherwise the package name. hostOS has
        // no space, for example "Android13". On LAN, hostIpAddress is the encoded IP address. If that
        // address is null, toString() of the null result yields the text "null". Other interfaces
        // send "".
        return printerControl?.spoolPrint(data, settings, SpoolJobInfo(note = "", appInfo = context.applicationInfo.run {
            // labelRes 0 means the app has no label resource, so the package name is sent instead.
            if (labelRes == 0) packageName else context.getString(labelRes)
        }, hostModel = Build.MODEL, hostOS = "Android${Build.VERSION.RELEASE}",
            hostIpAddress = if (connectionSettings.interfaceType == InterfaceType.Lan) port?.getRawPort()?.getIpAddress()?.let {
                address -> IdentifierCodec.encode(address) }.toString() else ""), timeout) ?:  run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    /**
     * Configures the monitor only after port and information are set, because it reads both, and
     * calls connect() last.
     */
    private fun initializeMonitor() {
        getMonitor().apply {
            // The list order is printer, drawer, display, input; assignDelegates receives the
            // current values, including nulls.
            assignDelegates(listOf(this@StarPrinter.printerDelegate, this@StarPrinter.drawerDelegate, this@StarPrinter.displayDelegate, this@StarPrinter.inputDeviceDelegate))
            printerPort = port
            // A communication error launches a separate coroutine that waits for the shared lock,
            // so the callback itself does not block on it. Checking opened under the lock skips
            // the disconnect when closeAsync has already run.
            statusListener = object : BaseMonitor() {
                override fun onCommunicationError(e: StarIO10Exception) {
                    scope.launch {
                        getMutex().withLock {
                            if (opened) {
                                this@StarPrinter.disconnect()
                            }
                        }
                    }
                }
            }
            // Falls back to Unknown when no information is available.
            model = information?.model ?: StarPrinterModel.Unknown
            connect()
        }
    }

    /**
     * Uses getStatusTimeout from the caller; a null port raises an unexpected-state error.
     */
    private fun internalGetStatus(timeout: Int): StarPrinterStatus {
        return this.port?.getStatus(timeout) ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    /**
     * Both spool status helpers go through printerControl and raise an unexpected-state error when
     * it is null.
     */
    private fun internalGetSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        return printerControl?.getSpoolJobStatus(jobId, timeout) ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    private fun internalGetSpoolJobStatusList(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        return printerControl?.getSpoolJobStatusList(size, timeout) ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    /**
     * Both configuration helpers go through printerControl and raise an unexpected-state error
     * when it is null.
     */
    private fun internalSetStarConfiguration(starConfig: String, timeout: Int): StarConfigurationSetResult {
        return printerControl?.setStarConfiguration(starConfig, timeout) ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    private fun internalGetStarConfiguration(area: PrintArea, password: String?, timeout: Int): String {
        return printerControl?.getStarConfiguration(area, password, timeout) ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    /**
     * Includes the open, status and print timeouts but not starConfigurationTimeout.
     */
    override fun toString(): String {
        return "openTimeout : $openTimeout, getStatusTimeout : $getStatusTimeout, printTimeout : $printTimeout, connectionSettings : {$connectionSettings}, information : {$information}"
    }


    /**
     * The monitor is stopped before the port is closed and removed from the registry, and opened
     * is cleared last. The port, printerControl, setting and monitor fields keep their values.
     */
    private fun disconnect() {
        monitor?.disconnect()
        port?.close()
        port?.let {
            PortRegistry.removePort(it)
        }
        opened = false
    }

    /**
     * A complete identifier set already held in information is used without touching the store.
     * Otherwise the store is searched. A null result tells internalOpen to open the configured
     * interface directly.
     */
    private fun getStoredRawPort(timeout: Int, context: Context): RawPort? {
        val storedIdentifier = when {
            information?.connectionIdentifier?.isComplete() == true -> information?.connectionIdentifier
            else -> getStoredConnectionIdentifier(context)
        }

        return when {
            storedIdentifier != null -> {
                openRawPortWithAutoSwitchInterface(connectionSettings.interfaceType, connectionSettings.identifier, storedIdentifier, timeout, context)
            }
            else -> null
        }
    }

    /**
     * First the store is searched using the identifier set from information. If that finds
     * nothing, a set is built from the configured interface and identifier and the store is
     * searched with it.
     */
    private fun getStoredConnectionIdentifier(context: Context): DeviceInformation? {
        val identifier = information?.let {
            ConnectionIdentifierStore.findMatchingIdentifier(it.connectionIdentifier, context)
        }

        if (identifier != null) {
            return identifier
        }

        // Only LAN, BLE, Bluetooth and USB can be described. Any other interface type throws an
        // argument exception, which aborts the open.
        val newIdentifier = DeviceInformation().apply {
            when (connectionSettings.interfaceType) {
                InterfaceType.Lan -> setLanIdentifier(connectionSettings.identifier)
                InterfaceType.BluetoothLE -> bluetoothLEAddress = connectionSettings.identifier
                InterfaceType.Bluetooth -> bluetoothAddress = connectionSettings.identifier
                InterfaceType.Usb -> usbSerialNumber = connectionSettings.identifier
                else -> {
                    val e = StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.errorText)
                    Logger.newLogger(this@StarPrinter).logInfo { e.toString() }
                    throw e
                }
            }
            specifiedIdentifier = connectionSettings.identifier
            // Addresses are normalized before the store search.
            normalizeAddresses()
        }
        return ConnectionIdentifierStore.findMatchingIdentifier(newIdentifier, context)
    }

    /**
     * Tries the base interface, then USB, then Bluetooth if it is paired, then a LAN search, in
     * rounds until one opens or timeout is used up. Each round lengthens the attempts by one
     * second. Only StarIO10Exception failures are recorded; other exceptions are ignored. If no
     * port opens, errorDetail gets the per-interface errors and OpenFailed is thrown.
     */
    private fun openRawPortWithAutoSwitchInterface(baseInterfaceType: InterfaceType, baseIdentifier: String, connectionIdentifier: DeviceInformation, timeout: Int, context: Context): RawPort {
        val stopwatch = Stopwatch()
        stopwatch.start()
        val specifiedIdentifier = connectionIdentifier.specifiedIdentifier
        val serialNumber = connectionIdentifier.usbSerialNumber
        val bluetoothAddress = connectionIdentifier.bluetoothAddress
        val macAddress = connectionIdentifier.macAddress
        val wifiAddress = connectionIdentifier.wlanMacAddress

        // All five fields must be present. DeviceInformation.UNAVAILABLE_FORMAT marks a field with
        // no value, while null is an unexpected state.
        if (specifiedIdentifier == null ||
            serialNumber == null ||
            bluetoothAddress == null ||
            macAddress == null ||
            wifiAddress == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }

        // Bluetooth is only tried when the stored address belongs to a paired device
        var bluetoothDeviceFound = false
        try {
            val devices = BluetoothDiscovery.findBondedDevices(InterfaceType.Bluetooth)
            for (device in devices) {
                // The stored address is compared as stored; only the bonded device address is
                // normalized.
                if (bluetoothAddress.compareTo(AddressNormalizer.normalize(device.address)) == 0) {
                    bluetoothDeviceFound = true
                    break
                }
            }
        } catch (e: Exception) {
        }

        var rawPort: RawPort? = null
        // All four interfaces start with a null entry, so errorDetail lists every interface,
        // including those never tried.
        val openErrors = mutableMapOf<InterfaceType, StarIO10Exception?>(
            Pair(InterfaceType.Lan, null),
            Pair(InterfaceType.Bluetooth, null),
            Pair(InterfaceType.Usb, null),
            Pair(InterfaceType.BluetoothLE, null)
        )

        // Example: an earlier LAN error is kept when a later LAN attempt was cut to 600 ms by the
        // budget and fails, because 600 is below LAN_CONNECT_INTERVAL. A failed attempt of 1000 ms
        // or more replaces it.
        fun recordOpenError(interfaceType: InterfaceType, error: StarIO10Exception, usedTimeout: Int) {
            val baseInterval = when (interfaceType) {
                InterfaceType.Lan -> LAN_CONNECT_INTERVAL
                InterfaceType.BluetoothLE -> BLUETOOTH_LE_INTERVAL
                else -> DEFAULT_CONNECT_INTERVAL
            }
            // An earlier error is kept when this attempt was shorter than the interface's base interval.
            if (!openErrors.containsKey(interfaceType) || openErrors[interfaceType] == null || usedTimeout >= baseInterval) {
                openErrors[interfaceType] = error
            }
        }

        // Retry, lengthening each attempt's timeout by one second per round
        var round = 0
        // Example with timeout 10000 and both a serial number and a MAC address available. Round 0:
        // lan 1000, bt 2000, BLE 10000-2000-1000 = 7000. Round 1: lan 2000, bt 3000, BLE 5000+1000
        // = 6000. With timeout 5000, round 0 gives 2000, which is raised to 4500.
        do {
            // Round 0 gives lanTimeout 1000 and btTimeout 2000; each later round adds 1000 to
            // both.
            val lanTimeout = (round * 1000) + LAN_CONNECT_INTERVAL
            val btTimeout = (round * 1000) + DEFAULT_CONNECT_INTERVAL
            // The BLE budget subtracts the USB attempt when a serial number is stored and the LAN
            // attempt when any MAC address is stored, because those attempts may run in the same
            // round.
            var bleTimeout = if (serialNumber != DeviceInformation.UNAVAILABLE_FORMAT) timeout - btTimeout else timeout
            if (macAddress != DeviceInformation.UNAVAILABLE_FORMAT
                    || wifiAddress != DeviceInformation.UNAVAILABLE_FORMAT) {
                bleTimeout -= lanTimeout
            }

            bleTimeout = (when {
                bleTimeout > MAX_CONNECT_TIMEOUT -> MAX_CONNECT_TIMEOUT
                bleTimeout < BLUETOOTH_LE_INTERVAL -> BLUETOOTH_LE_INTERVAL
                else -> bleTimeout
            }) + (round * 1000)

            // The attempt timeout depends on the base interface and is cut to what is left of the
            // budget. Example: timeout 10000, 9200 ms elapsed and lanTimeout 1000 gives 800. Any
            // base other than LAN or BLE uses btTimeout.
            val usedTimeout = when (baseInterfaceType) {
                InterfaceType.Lan -> when {
                    stopwatch.elapsed() + lanTimeout < timeout -> lanTimeout
                    else -> (timeout - stopwatch.elapsed()).toInt()
                }
                InterfaceType.BluetoothLE -> when {
                    stopwatch.elapsed() + bleTimeout < timeout -> bleTimeout
                    else -> (timeout - stopwatch.elapsed()).toInt()
                }
                else -> when {
                    stopwatch.elapsed() + btTimeout < timeout -> btTimeout
                    else -> (timeout - stopwatch.elapsed()).toInt()
                }
            }
            // Priority1
            try {
                // Only a LAN base adds the stored MAC addresses as sub-identifiers; other bases
                // open their configured identifier alone.
                when (baseInterfaceType) {
                    InterfaceType.Lan -> {
                        // Extra LAN identifiers (the stored MAC addresses) skip unavailable values
                        // and values equal to the normalized base identifier, so the base is not
                        // searched twice.
                        val normalizedBaseIdentifier = AddressNormalizer.normalize(baseIdentifier)
                        val additionalIdentifiers = mutableListOf<String>().apply {
                            if (macAddress != DeviceInformation.UNAVAILABLE_FORMAT &&
                                macAddress != normalizedBaseIdentifier) {
                                add(macAddress)
                            }
                            if (wifiAddress != DeviceInformation.UNAVAILABLE_FORMAT &&
                                wifiAddress != normalizedBaseIdentifier) {
                                add(wifiAddress)
                            }
                        }
                        rawPort = PortRegistry.openPort(
                            interfaceType = InterfaceType.Lan,
                            identifier = baseIdentifier,
                            timeout = usedTimeout,
                            context = context,
                            subIdentifiers = additionalIdentifiers
                        )
                    }
                    else -> {
                        rawPort = PortRegistry.openPort(
                            interfaceType = baseInterfaceType,
                            identifier = baseIdentifier,
                            timeout = usedTimeout,
                            context = context
                        )
                    }
                }

            } catch (e: StarIO10Exception) {
                recordOpenError(baseInterfaceType, e, usedTimeout)
            } catch (e: Exception) {
            }
            // The same check follows each attempt: stop once a port is open or the budget is
            // exceeded. Otherwise the next interface is tried.
            if (rawPort != null || timeout < stopwatch.elapsed()) {
                break
            }

            // Priority2
            val usbTimeout = when {
                stopwatch.elapsed() + btTimeout < timeout -> btTimeout
                else -> (timeout - stopwatch.elapsed()).toInt()
            }
            try {
                // Skipped when USB is the base interface, because it was already tried above, or
                // when the USB serial number is unavailable.
                if (baseInterfaceType != InterfaceType.Usb) {
                    if (serialNumber != DeviceInformation.UNAVAILABLE_FORMAT) {
                        rawPort = PortRegistry.openPort(
                            interfaceType = InterfaceType.Usb,
                            identifier = serialNumber,
                            timeout = usbTimeout,
                            context = context
                        )
                    }
                }
            } catch (e: StarIO10Exception) {
                recordOpenError(InterfaceType.Usb, e, usbTimeout)
            } catch(e: Exception) {
            }
            if (rawPort != null || timeout < stopwatch.elapsed()) {
                break
            }

            // Without a paired device matching the stored address, the classic Bluetooth attempt
            // is skipped in every round.
            if (bluetoothDeviceFound) {
                // Priority3
                val bluetoothTimeout = when {
                    stopwatch.elapsed() + btTimeout < timeout -> btTimeout
                    else -> (timeout - stopwatch.elapsed()).toInt()
                }
                try {
                    // Skipped when Bluetooth is the base, because Priority1 already tried it, or
                    // when no Bluetooth address is stored. A BLE base still tries classic
                    // Bluetooth here.
                    if (baseInterfaceType != InterfaceType.Bluetooth) {
                        if (bluetoothAddress != DeviceInformation.UNAVAILABLE_FORMAT) {
                            rawPort = PortRegistry.openPort(
                                interfaceType = InterfaceType.Bluetooth,
                                identifier = bluetoothAddress,
                                timeout = bluetoothTimeout,
                                context = context
                            )

                        }
                    }
                } catch (e: StarIO10Exception) {
                    recordOpenError(InterfaceType.Bluetooth, e, bluetoothTimeout)
                } catch(e: Exception) {
                }
                if (rawPort != null || timeout < stopwatch.elapsed()) {
                    break
                }
            }

            // Priority4
            val lanSearchTimeout = when {
                stopwatch.elapsed() + lanTimeout < timeout -> lanTimeout
                else -> (timeout - stopwatch.elapsed()).toInt()
            }
            try {
                // A LAN base already searched its MAC addresses in Priority1. Other bases search
                // LAN with the stored MAC addresses, and openPort is called even when both are
                // unavailable and the list is empty.
                when (baseInterfaceType) {
                    InterfaceType.Lan -> {}
                    else -> {
                        val additionalIdentifiers = mutableListOf<String>().apply {
                            if (macAddress != DeviceInformation.UNAVAILABLE_FORMAT) {
                                add(macAddress)
                            }
                            if (wifiAddress != DeviceInformation.UNAVAILABLE_FORMAT) {
                                add(wifiAddress)
                            }
                        }
                        // Fixed placeholder identifier for the LAN search
                        rawPort = PortRegistry.openPort(
                            interfaceType = InterfaceType.Lan,
                            identifier = "001162000000",
                            timeout = lanSearchTimeout,
                            context = context,
                            subIdentifiers = additionalIdentifiers
                        )
                    }
                }

            } catch (e: StarIO10Exception) {
                recordOpenError(InterfaceType.Lan, e, lanSearchTimeout)
            } catch(e: Exception) {
            }
            if (rawPort != null || timeout < stopwatch.elapsed()) {
                break
            }
            // Reached only when nothing opened and time remains; the next round retries every
            // interface with longer timeouts.
            round++
        } while (true)

        // A fresh errorDetail carries the per-interface errors; only an error matching
        // StarIO10Exception appears in it.
        if (rawPort == null) {
            errorDetail = StarIO10ErrorDetail()
            errorDetail.autoSwitchInterfaceOpenErrors = openErrors
            val openFailedException = StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)
            Logger.newLogger(this).logInfo { openFailedException.toString() }
            throw openFailedException
        }

        return rawPort
    }

    /**
     * Detection is needed when the stored detection is provisional or the model or emulation is
     * Unknown. Otherwise the existing object is returned without talking to the printer.
     */
    private fun getPrinterSpec(port: RawPort, timeout: Int, context: Context): StarPrinterInformation {
        val stopwatch = Stopwatch()
        stopwatch.start()
        val result = information ?: StarPrinterInformation()
        val modelInfo = result.modelDetectionInformation
        val needsDetection = modelInfo?.isProvisional == true || result.model == StarPrinterModel.Unknown || result.emulation == StarPrinterEmulation.Unknown

        return when {
            !needsDetection -> result
            else -> {
                // Detection gets the budget left after creating the spec object.
                val printerSpec = PrinterSpecFactory.create(port, context).apply {
                    detect(timeout - stopwatch.elapsed().toInt())
                }

                when {
                    // If either value is still Unknown after detection, the printer is rejected as
                    // unsupported.
                    printerSpec.modelDetectionInformation.model == StarPrinterModel.Unknown ||
                            printerSpec.emulation == StarPrinterEmulation.Unknown -> run {
                        val e = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.errorText)
                        Logger.newLogger(this).logInfo { e.toString() }
                        throw e
                    }
                    else -> result.apply {
                        modelDetectionInformation = printerSpec.modelDetectionInformation
                        model = printerSpec.modelDetectionInformation.model
                        emulation = printerSpec.emulation
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that threads calling this at the same time, including the delegate setters,
     * all get one shared Mutex.
     */
    @Synchronized
    private fun getMutex(): Mutex {
        return mutex ?: Mutex().also {
            mutex = it
        }
    }

    /**
     * Not synchronized; it is called from internalOpen under the lock and from delegate setters
     * only after open, when the monitor already exists. The monitor is built around the shared
     * Mutex.
     */
    private fun getMonitor(): DeviceMonitor {
        val lock = getMutex()
        return monitor ?: MutexPrinterMonitor(lock).also {
            monitor = it
        }
    }

}
