package com.starmicronics.stario10.internal.spooler

import com.starmicronics.stario10.SpoolJobReceivedInterface
import com.starmicronics.stario10.SpoolJobState

/**
 * The codes of a spool job record: its state (1 waiting, 2 printing, 3 completed, 4 failed) and
 * the interface it came in on (1 LAN, 2 Bluetooth, 3 USB). Any other code is Unknown.
 */
internal object SpoolerCodes {
    fun jobStateOf(code: Byte): SpoolJobState = when (code.toInt()) {
        1 -> SpoolJobState.Waiting
        2 -> SpoolJobState.Printing
        3 -> SpoolJobState.Completed
        4 -> SpoolJobState.Failed
        else -> SpoolJobState.Unknown
    }

    fun interfaceTypeOf(code: Byte): SpoolJobReceivedInterface = when (code.toInt()) {
        1 -> SpoolJobReceivedInterface.Lan
        2 -> SpoolJobReceivedInterface.Bluetooth
        3 -> SpoolJobReceivedInterface.Usb
        else -> SpoolJobReceivedInterface.Unknown
    }
}
