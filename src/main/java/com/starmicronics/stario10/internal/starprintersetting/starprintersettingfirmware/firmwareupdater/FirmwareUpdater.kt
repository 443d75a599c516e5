package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.internal.printercontrol.PrinterControl2
import com.starmicronics.stario10.internal.printerport.PrinterPort

/**
 * Sends a firmware image to the printer over its open port.
 */
internal interface FirmwareUpdater {
    val port: PrinterPort
    val printerControl: PrinterControl2

    fun sendFirmware(data: ByteArray)
}
