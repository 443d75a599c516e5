/*
 * Adapts a device that only takes data to PrinterControl2: write hands its data to the subclass's
 * print, and the spool and configuration operations throw an unsupported-model exception instead
 * of touching the port. Subclasses supply print and the two timeout setters.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.PrintArea
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.spooler.SpoolJobInfo

/**
 * The control of a device that only takes data (a customer display): write is print, and it has
 * no spooler and no configuration. It cannot be a PrinterControl, whose is...Supported() functions
 * would clash with these properties.
 */
internal abstract class BasePrinterControl(
    open val port: PrinterPort,
    open val isSpoolPrintSupported: Boolean,
    open val isStarConfigSupported: Boolean,
    open val isGetCommandAvailableInformationSupported: Boolean,
) : PrinterControl2 {
    /**
     * Receives every write call's data and timeout unchanged, so a subclass's print is the only
     * path by which data reaches the port.
     */
    abstract fun print(data: List<Byte>, timeout: Int)

    abstract fun setPrintTimeout(timeout: Int)

    abstract fun setSpoolTimeout(timeout: Int)

    override fun write(data: List<Byte>, timeout: Int) = print(data, timeout)

    /**
     * The spool and configuration overrides all throw the exception built by unsupported(), so
     * each failed call leaves one log entry before the caller sees it.
     */
    override fun spoolPrint(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobInfo, timeout: Int): Int =
        throw unsupported()

    override fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus = throw unsupported()

    override fun getSpoolJobStatusList(size: Int, timeout: Int): List<StarSpoolJobStatus> = throw unsupported()

    override fun setStarConfiguration(starConfiguration: String, timeout: Int): StarConfigurationSetResult = throw unsupported()

    override fun getStarConfiguration(area: PrintArea, password: String?, timeout: Int): String = throw unsupported()

    /**
     * Logs the exception as it is created and returns it without throwing; each override throws
     * it.
     */
    private fun unsupported() = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.errorText)
        .also { Logger.newLogger(this).logInfo { Logger.formatError(it) } }
}
