/*
 * Chooses the PrinterPort class for a raw port, first by interface type and then by emulation,
 * with the printer model deciding between classes for some Star cases. The chosen port is given
 * the emulation before it is returned. Any other pairing, and any interface type besides Lan,
 * Bluetooth, Usb and BluetoothLE, is logged and thrown as StarIO10UnknownException. Each branch
 * casts the raw port to the class its interface type implies, so a port whose interfaceType
 * disagrees with its class fails with ClassCastException.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerspec.isLegacyUsb
import com.starmicronics.stario10.internal.printerspec.isGetStatusViaTcp9100
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.rawport.LanPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.UsbDirectRawPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort

/**
 *  Constructs [PrinterPort] instances for printers based on the given input parameters.
 */
internal class PrinterPortFactory private constructor() {

    /**
     * Holds the only entry point, because the constructor is private.
     */
    companion object {

        fun createPort(
            port: RawPort,
            emulation: StarPrinterEmulation,
            printerModel: StarPrinterModel
        ): PrinterPort {
            val printerPort = when (port.interfaceType) {
                // On LAN, the four Star emulations share one port class, and EscPos gets its own
                // class. EscPosMobile and StarCD5 fall to the error.
                InterfaceType.Lan ->
                    when (emulation) {
                        // All four Star emulations share BufferedStatusPort. Whether the model reads its
                        // status over TCP 9100 is passed in.
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarGraphic,
                        StarPrinterEmulation.StarPRNT ->
                            BufferedStatusPort(port as LanPort, isGetStatusViaTcp9100(printerModel))

                        StarPrinterEmulation.EscPos ->
                            EscPosLanPort(port as LanPort)

                        else -> {
                            // Logged before it is thrown. The same pattern repeats in every branch
                            // that does not match.
                            val error = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                            Logger.newLogger(this).logInfo { Logger.formatError(error) }
                            throw error
                        }
                    }

                // Bluetooth is the only interface that accepts EscPosMobile.
                InterfaceType.Bluetooth ->
                    when (emulation) {
                        StarPrinterEmulation.StarLine,
                        StarPrinterEmulation.StarDot,
                        StarPrinterEmulation.StarGraphic,
                        StarPrinterEmulation.StarPRNT ->
                            BluetoothStarPort(port as BluetoothRawPort)

                        StarPrinterEmulation.EscPos ->
                            EscPosBluetoothPort(port as BluetoothRawPort)

                        StarPrinterEmulation.EscPosMobile ->
                            BluetoothMobilePort(port as BluetoothRawPort)

                        else -> {
                            val error = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                            Logger.newLogger(this).logInfo { Logger.formatError(error) }
                            throw error
                        }
                    }

                // A UsbDirectRawPort takes DirectStatusPort before the emulation is checked, so
                // any emulation is accepted on that path, including ones that would otherwise
                // throw.
                InterfaceType.Usb ->
                    if (port is UsbDirectRawPort) {
                        // A smart cast from the is check, so no explicit cast is needed.
                        DirectStatusPort(port)
                    } else
                        when (emulation) {
                            // For USB Star emulations, the model decides between two classes. A
                            // model for which isLegacyUsb is true gets PollingStatusPort, and
                            // every other model gets ControlledStatusPort.
                            StarPrinterEmulation.StarLine,
                            StarPrinterEmulation.StarDot,
                            StarPrinterEmulation.StarGraphic,
                            StarPrinterEmulation.StarPRNT ->
                                if (isLegacyUsb(printerModel))
                                    PollingStatusPort(port as UsbRawPort)
                                else
                                    ControlledStatusPort(port as UsbRawPort)

                            StarPrinterEmulation.EscPos ->
                                EscPosUsbPort(port as UsbRawPort)

                            // StarCD5 is accepted only on non-direct USB ports.
                            StarPrinterEmulation.StarCD5 ->
                                UsbCd5Port(port as UsbRawPort)


                            else -> {
                                val error = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                                Logger.newLogger(this).logInfo { Logger.formatError(error) }
                                throw error
                            }
                        }

                // BluetoothLE accepts StarPRNT only. The other Star emulations throw here.
                InterfaceType.BluetoothLE ->
                    when (emulation) {
                        StarPrinterEmulation.StarPRNT ->
                            BluetoothLePort(port as BluetoothLeRawPort)

                        else -> {
                            val error = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                            Logger.newLogger(this).logInfo { Logger.formatError(error) }
                            throw error
                        }
                    }

                else -> {
                    // Any interface type not listed above throws, whatever the emulation.
                    val error = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                    Logger.newLogger(this).logInfo { Logger.formatError(error) }
                    throw error
                }
            }

            // Set after construction, so constructors cannot see the emulation. Parsers read it
            // later, when status is requested.
            printerPort.emulation = emulation

            return printerPort
        }
    }
}
