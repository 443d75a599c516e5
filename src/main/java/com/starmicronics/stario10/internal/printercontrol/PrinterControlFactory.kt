/*
 * Chooses a printer-control class from the port's emulation alone. The model only supplies three
 * capability flags (spool print, StarConfig, command-availability information), which are passed
 * unchanged to whichever class is built. StarPRNT, StarDot, StarLine and StarGraphic share
 * PrinterSession, while StarCD5, EscPos and EscPosMobile each get their own class. Any other
 * emulation is logged and thrown as StarIO10UnknownException, so a caller gets either a control or
 * an exception.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.printerspec.isGetCommandAvailableInformationSupported
import com.starmicronics.stario10.internal.printerspec.isSpoolPrintSupported
import com.starmicronics.stario10.internal.printerspec.isStarConfigSupported

/**
 * The private constructor leaves the companion's create as the only way to obtain a control.
 */
internal class PrinterControlFactory private constructor() {
    companion object {
        /**
         * The port and model are not checked against each other; the emulation comes from the port
         * even if the model differs.
         */
        fun create(port: PrinterPort, model: StarPrinterModel): PrinterControl2 {
            return when (port.emulation) {
                StarPrinterEmulation.StarPRNT,
                StarPrinterEmulation.StarDot,
                StarPrinterEmulation.StarLine,
                StarPrinterEmulation.StarGraphic ->
                    PrinterSession(port, model.isSpoolPrintSupported(), model.isStarConfigSupported(), model.isGetCommandAvailableInformationSupported())

                // StarCD5 gets a control whose print only writes to the port within one time
                // budget and whose timeout setters do nothing.
                StarPrinterEmulation.StarCD5 ->
                    StarCD5PrinterControl(port, model.isSpoolPrintSupported(), model.isStarConfigSupported(), model.isGetCommandAvailableInformationSupported())
                StarPrinterEmulation.EscPos ->
                    EscPosPrinterControl(port, model.isSpoolPrintSupported(), model.isStarConfigSupported(), model.isGetCommandAvailableInformationSupported())
                StarPrinterEmulation.EscPosMobile ->
                    EscPosMobilePrinterControl(port, model.isSpoolPrintSupported(), model.isStarConfigSupported(), model.isGetCommandAvailableInformationSupported())

                else -> StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                    .also { exception -> Logger.newLogger(Companion).logInfo { Logger.formatError(exception) } }
                    .let { throw it }
            }
        }
    }
}
