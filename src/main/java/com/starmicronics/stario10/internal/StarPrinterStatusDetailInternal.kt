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

    fun setByte1Value(v: Int) { asbVersion = v }
    fun setByte3Bit6(v: Boolean) { mechanicalError = v }
    fun setByte3Bit5(v: Boolean) { cutterError = v }
    fun setByte3Bit3(v: Boolean) { unrecoverableError = v }
    fun setByte3Bit2Or1(v: Boolean) { headHighTemperature = v }
    fun setByte4Bit6(v: Boolean) { voltageError = v }
    fun setByte4Bit3(v: Boolean) { receiveBufferOverflow = v }
    fun setByte4Bit2(v: Boolean) { blackMarkError = v }
    fun setByte4Bit1(v: Boolean) { presenterPaperJamError = v }
    fun setByte5Bit5(v: Boolean) { blackMarkDetected = v }
    fun setByte6Bit1(v: Boolean) { paperPresent = v }
    fun setByte7Value(v: Int) { etbCounter = v }
    fun setByte9Bit6(v: Boolean) { paperSensorError = v }
    fun setByte9Bit5(v: Boolean) { paperJamError = v }
    fun setByte9Bit3(v: Boolean) { labelPeelerError = v }
    fun setByte9Bit2(v: Boolean) { paperHeldAtEject = v }
    fun setByte9Bit1(v: Boolean) { paperEjectReady = v }
    fun setByte10Bit6(v: Boolean) { presenterError = v }
    fun setByte10Bit5(v: Boolean) { presenterPaperPresent = v }
    fun setByte10Bit3(v: Boolean) { presenterReady = v }
    fun setByte11Value(v: Int) { printCounter = v }
    fun setByte12Bit6(v: DrawerOpenedMethod) { drawer1OpenedMethod = v }
    fun setByte12Bit5(v: Boolean) { drawer1OpenCloseSignal = v }
    fun setByte12Bit3(v: DrawerOpenedMethod) { drawer2OpenedMethod = v }
    fun setByte12Bit2(v: Boolean) { drawer2OpenCloseSignal = v }
    fun setByte12Bit1Clear(v: Boolean) { drawerOpenError = v }
    fun setByte13Bit6(v: DrawerOpenedMethod) { drawer3OpenedMethod = v }
    fun setByte13Bit5(v: Boolean) { drawer3OpenCloseSignal = v }
    fun setByte13Bit3(v: DrawerOpenedMethod) { drawer4OpenedMethod = v }
    fun setByte13Bit2(v: Boolean) { drawer4OpenCloseSignal = v }
    fun setByte13Bit1Clear(v: Boolean) { drawer34OpenError = v }
    fun setByte14Bit6(v: Boolean) { externalDevice1Connected = v }
    fun setByte14Bit5(v: Boolean) { externalDevice2Connected = v }
    fun setByte14Bit3(v: Boolean) { externalDevice3Connected = v }
    fun setByte14Bit2(v: Boolean) { externalDevice4Connected = v }
    fun setByte15Bit6(v: Boolean) { buzzerActive = v }
    fun setByte15Bit5(v: Boolean) { melodyActive = v }
    fun setByte15Value(v: Int) { operationState = v }
}
