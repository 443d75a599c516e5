package com.starmicronics.stario10.internal

import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarPrinterStatusDetail

/**
 * What StatusParser decodes from the ASB status bytes beyond the five public flags. The setters are
 * named after the byte (0 is header 1) and bit they come from; a field stays null when the status
 * was too short to carry its byte. Byte 1 is header 2 (the ASB version), bytes 2 to 8 are printer
 * status 1 to 7 of the published ASB layout (byte 7 is the ETB counter), and bytes 9 to 15 are the
 * extended status of the newer models (drawers, external devices, presenter).
 */
internal class StarPrinterStatusDetailInternal : StarPrinterStatusDetail() {
    var responseCode: Int? = null
    var paperPresent: Boolean? = null

    private var asbVersion: Int? = null
    private var headHighTemperature: Boolean? = null
    private var unrecoverableError: Boolean? = null
    private var cutterError: Boolean? = null
    private var mechanicalError: Boolean? = null
    private var presenterPaperJamError: Boolean? = null
    private var blackMarkError: Boolean? = null
    private var receiveBufferOverflow: Boolean? = null
    private var voltageError: Boolean? = null
    private var blackMarkDetected: Boolean? = null
    private var etbCounter: Int? = null
    private var paperEjectReady: Boolean? = null
    private var paperHeldAtEject: Boolean? = null
    private var labelPeelerError: Boolean? = null
    private var paperJamError: Boolean? = null
    private var paperSensorError: Boolean? = null
    private var presenterReady: Boolean? = null
    private var presenterPaperPresent: Boolean? = null
    private var presenterError: Boolean? = null
    private var printCounter: Int? = null
    private var drawer34OpenError: Boolean? = null
    private var buzzerActive: Boolean? = null
    private var melodyActive: Boolean? = null
    private var operationState: Int? = null

    /**
     * The ASB ETB counter: 0 after the counter was cleared, 1 once the first ETB after it was
     * printed. A status without the counter reads as -1.
     */
    fun completionState(): Int = etbCounter ?: -1

    fun isPaperEjectReady(): Boolean? = paperEjectReady

    fun isPresenterReady(): Boolean? = presenterReady

    fun setByte1Value(value: Int) { asbVersion = value }
    fun setByte3Bit6(value: Boolean) { mechanicalError = value }
    fun setByte3Bit5(value: Boolean) { cutterError = value }
    fun setByte3Bit3(value: Boolean) { unrecoverableError = value }
    fun setByte3Bit2Or1(value: Boolean) { headHighTemperature = value }
    fun setByte4Bit6(value: Boolean) { voltageError = value }
    fun setByte4Bit3(value: Boolean) { receiveBufferOverflow = value }
    fun setByte4Bit2(value: Boolean) { blackMarkError = value }
    fun setByte4Bit1(value: Boolean) { presenterPaperJamError = value }
    fun setByte5Bit5(value: Boolean) { blackMarkDetected = value }
    fun setByte6Bit1(value: Boolean) { paperPresent = value }
    fun setByte7Value(value: Int) { etbCounter = value }
    fun setByte9Bit6(value: Boolean) { paperSensorError = value }
    fun setByte9Bit5(value: Boolean) { paperJamError = value }
    fun setByte9Bit3(value: Boolean) { labelPeelerError = value }
    fun setByte9Bit2(value: Boolean) { paperHeldAtEject = value }
    fun setByte9Bit1(value: Boolean) { paperEjectReady = value }
    fun setByte10Bit6(value: Boolean) { presenterError = value }
    fun setByte10Bit5(value: Boolean) { presenterPaperPresent = value }
    fun setByte10Bit3(value: Boolean) { presenterReady = value }
    fun setByte11Value(value: Int) { printCounter = value }
    fun setByte12Bit6(value: DrawerOpenedMethod) { drawer1OpenedMethod = value }
    fun setByte12Bit5(value: Boolean) { drawer1OpenCloseSignal = value }
    fun setByte12Bit3(value: DrawerOpenedMethod) { drawer2OpenedMethod = value }
    fun setByte12Bit2(value: Boolean) { drawer2OpenCloseSignal = value }
    fun setByte12Bit1Clear(value: Boolean) { drawerOpenError = value }
    fun setByte13Bit6(value: DrawerOpenedMethod) { drawer3OpenedMethod = value }
    fun setByte13Bit5(value: Boolean) { drawer3OpenCloseSignal = value }
    fun setByte13Bit3(value: DrawerOpenedMethod) { drawer4OpenedMethod = value }
    fun setByte13Bit2(value: Boolean) { drawer4OpenCloseSignal = value }
    fun setByte13Bit1Clear(value: Boolean) { drawer34OpenError = value }
    fun setByte14Bit6(value: Boolean) { externalDevice1Connected = value }
    fun setByte14Bit5(value: Boolean) { externalDevice2Connected = value }
    fun setByte14Bit3(value: Boolean) { externalDevice3Connected = value }
    fun setByte14Bit2(value: Boolean) { externalDevice4Connected = value }
    fun setByte15Bit6(value: Boolean) { buzzerActive = value }
    fun setByte15Bit5(value: Boolean) { melodyActive = value }
    fun setByte15Value(value: Int) { operationState = value }
}
