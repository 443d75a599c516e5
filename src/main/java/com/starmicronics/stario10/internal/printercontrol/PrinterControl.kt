/*
 * PrinterControl implements PrinterControl2 on top of a PrinterPort. Its write runs the
 * paper-eject wait, the port write and the completion wait in that order, and all three share one
 * timeout measured by a stopwatch. The three constructor flags back the is...Supported queries,
 * and the protected check helpers turn a false flag into StarIO10UnsupportedModelException.
 * Subclasses override the open hooks their model supports, and the configuration and spool-list
 * calls of PrinterControl2 forward to those hooks.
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
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 * A print is the paper-eject wait, the data and the completion wait, all in one timeout. The
 * spooler, configuration and raw-command calls exist only where the model supports them; a
 * control that does not implement them reports the model as unsupported.
 */
abstract class PrinterControl(
    open val port: PrinterPort,
    private val spoolPrintSupported: Boolean,
    private val starConfigSupported: Boolean,
    private val commandAvailableInfoSupported: Boolean,
) : PrinterControl2 {

    /**
     * This is a no-op by default, so write goes straight to the port. An override receives the
     * full timeout because it runs first.
     */
    open fun waitForPaperEject(timeout: Int) {}

    /**
     * This is a no-op by default. An override receives only the time left after the eject wait and
     * the port write.
     */
    open fun waitForPrintCompletion(timeout: Int) {}

    open fun isCommandAvailableInfoSupported(): Boolean = commandAvailableInfoSupported

    open fun isSpoolPrintSupported(): Boolean = spoolPrintSupported

    open fun isStarConfigSupported(): Boolean = starConfigSupported

    /**
     * Both getSpoolJobStatusList and the base spool calls end in unsupported() unless a subclass
     * overrides them.
     */
    open fun getSpoolJobs(size: Int, timeout: Int): List<StarSpoolJobStatus> = throw unsupported()

    open fun sendRawCommand(command: List<Byte>, timeout: Int): Boolean = throw unsupported()

    override fun spoolPrint(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobInfo, timeout: Int): Int =
        throw unsupported()

    override fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus = throw unsupported()

    open fun setStarConfig(starConfig: String, timeout: Int): StarConfigurationSetResult = throw unsupported()

    open fun getStarConfig(area: PrintArea, password: String?, timeout: Int): String = throw unsupported()

    /**
     * Subclass overrides can call these guards first, so a model whose flag is false fails before
     * anything is sent.
     */
    protected fun checkSpoolSupported() {
        if (!isSpoolPrintSupported()) throw unsupported()
    }

    protected fun checkStarConfigSupported() {
        if (!isStarConfigSupported()) throw unsupported()
    }

    protected fun checkCommandAvailabilitySupported() {
        if (!isCommandAvailableInfoSupported()) throw unsupported()
    }

    /**
     * This builds a new exception on each call and logs it at info level. The caller throws the
     * result.
     */
    private fun unsupported() = StarIO10UnsupportedModelException(StarIO10ErrorMessage.NotSupportedModel.errorText)
        .also { Logger.newLogger(this).logInfo { Logger.formatError(it) } }

    /**
     * The Stopwatch is created here, so the elapsed time counts from the start of write. For
     * example, with a 10000 timeout and a 3000 eject wait, the port write gets 7000. If that write
     * then takes 5000, the completion wait gets 2000.
     */
    override fun write(data: List<Byte>, timeout: Int) {
        val stopwatch = Stopwatch()
        waitForPaperEject(timeout)
        // The remaining time is not clamped, so a slow earlier step can pass zero or a negative
        // value here.
        port.write(data, timeout - stopwatch.elapsed().toInt())
        waitForPrintCompletion(timeout - stopwatch.elapsed().toInt())
    }

    /**
     * The three overrides here only forward, so a subclass changes behaviour through getSpoolJobs,
     * setStarConfig and getStarConfig.
     */
    override fun getSpoolJobStatusList(size: Int, timeout: Int): List<StarSpoolJobStatus> = getSpoolJobs(size, timeout)

    override fun setStarConfiguration(starConfiguration: String, timeout: Int): StarConfigurationSetResult =
        setStarConfig(starConfiguration, timeout)

    override fun getStarConfiguration(area: PrintArea, password: String?, timeout: Int): String =
        getStarConfig(area, password, timeout)
}
