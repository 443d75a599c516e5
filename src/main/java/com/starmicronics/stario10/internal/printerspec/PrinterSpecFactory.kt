/*
 * PrinterSpecFactory maps a RawPort to the BasePrinterSpec subclass that detects the model for
 * that transport: LAN, USB host, USB accessory, classic Bluetooth and Bluetooth LE. Any other port
 * type is logged and then rejected with StarIO10ArgumentException.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.rawport.LanPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.UsbDirectRawPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort

/**
 * Picks the model detection that fits the port's transport.
 */
internal object PrinterSpecFactory {
    /**
     * The context is passed only to the two USB specs.
     */
    fun create(port: RawPort, context: Context): BasePrinterSpec {
        // The type checks run top to bottom, and the first match decides the spec.
        return when (port) {
            is LanPort -> PortPrinterSpec(port)
            is UsbRawPort -> UsbDevicePrinterSpec(port, context)
            is UsbDirectRawPort -> UsbAccessoryPrinterSpec(port, context)
            is BluetoothRawPort -> BluetoothPrinterSpec(port)
            is BluetoothLeRawPort -> BluetoothLePrinterSpec(port)
            else -> {
                // Any RawPort outside these five classes ends here. The error is logged before it
                // is thrown.
                val exception = StarIO10ArgumentException(StarIO10ErrorMessage.NotSupportedInterface.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }
                throw exception
            }
        }
    }
}
