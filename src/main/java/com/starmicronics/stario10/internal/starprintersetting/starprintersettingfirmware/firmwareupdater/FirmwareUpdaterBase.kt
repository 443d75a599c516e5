/*
 * Base class for the firmware updaters, which keeps the port and printer control that subclasses
 * such as DefaultFirmwareUpdater use.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import com.starmicronics.stario10.internal.printercontrol.PrinterControl2
import com.starmicronics.stario10.internal.printerport.PrinterPort

internal abstract class FirmwareUpdaterBase(
    override val port: PrinterPort,
    override val printerControl: PrinterControl2,
    ) : FirmwareUpdater
