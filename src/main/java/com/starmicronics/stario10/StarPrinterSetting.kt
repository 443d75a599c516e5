/*
 * Wraps a printer's settings, which here means only firmware settings, built once at construction
 * from the port, information, control, context, scope and mutex. If that construction throws any
 * Exception, firmware stays null for the life of the object and existsAvailableFunction reports
 * false.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.internal.printercontrol.PrinterControl2
import com.starmicronics.stario10.internal.printerport.PrinterPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

class StarPrinterSetting internal constructor(
    port: PrinterPort,
    information: StarPrinterInformation,
    printerControl: PrinterControl2,
    context: Context,
    scope: CoroutineScope,
    mutex: Mutex
) {

    /**
     * Assigned only in init and never changed afterwards; null means firmware settings could not
     * be built.
     */
    private var _firmware: StarPrinterSettingFirmware?

    init {
        _firmware = try {
            StarPrinterSettingFirmware(
                port,
                information,
                printerControl,
                context,
                scope,
                mutex
            )
        } catch (e: Exception) {
            // No firmware setting is available on failure
            null
        }
    }

    /**
     * Reads the public getter, so this is true exactly when the firmware construction succeeded.
     */
    internal fun existsAvailableFunction(): Boolean {
        return firmware != null
    }

    /**
     * プリンターのファームウェア設定を取得します。
     */
    val firmware: StarPrinterSettingFirmware?
        get(){
            return _firmware
        }
}
