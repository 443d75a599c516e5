package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.PrinterControl2
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater.FirmwareUpdaterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The printer's firmware setting. It shares the printer's port, scope and mutex, so an update
 * waits behind the printer's other calls and its monitor.
 */
class StarPrinterSettingFirmware internal constructor(
    private val port: PrinterPort,
    private val information: StarPrinterInformation,
    private val printerControl: PrinterControl2,
    context: Context,
    private val scope: CoroutineScope,
    private val mutex: Mutex
) {
    /**
     * Sends the firmware image given by the caller to the printer with the updater its model
     * needs.
     */
    fun updateAsync(firmware: ByteArray): Deferred<Unit> {
        Logger.newLogger(this).logInfo { Logger.formatParameters(firmware.size) }
        return scope.async {
            mutex.withLock {
                FirmwareUpdaterFactory.create(port, information.model, printerControl).sendFirmware(firmware)
            }
        }
    }
}
