package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printercontrol.PrinterControl2
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerspec.getFirmwareUpdateCapability

internal class FirmwareUpdaterFactory private constructor() {

    companion object {

        fun create(port: PrinterPort, model: StarPrinterModel, printerControl: PrinterControl2): FirmwareUpdater {
            val firmwareUpdateCapability = getFirmwareUpdateCapability(model)

            // A null capability, as for a model with no entry, is not equal to true and so falls
            // back to the default updater.
            if (firmwareUpdateCapability?.supportsExtendedFirmwareUpdate == true) {
                return ExtendedFirmwareUpdater(port, printerControl)
            } else {
                return DefaultFirmwareUpdater(port, printerControl)
            }
        }
    }
}
