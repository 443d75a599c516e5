package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.internal.printercontrol.PrinterControl2
import com.starmicronics.stario10.internal.printerport.PrinterPort

/**
 * For printers that confirm an update: the image goes through the printer control as one job, so
 * the call returns once the printer reports it complete instead of after a fixed wait.
 */
internal class ExtendedFirmwareUpdater(
    override val port: PrinterPort, override val printerControl: PrinterControl2
) : FirmwareUpdaterBase(port, printerControl) {
    override fun sendFirmware(data: ByteArray) {
        printerControl.write(data.toList(), 300_000)
    }
}
