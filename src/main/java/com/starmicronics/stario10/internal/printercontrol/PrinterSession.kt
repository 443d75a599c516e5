/*
 * Drives a printer through a PrinterPort by writing command bytes and then polling its status or
 * reading its responses until a condition is met, a parse finishes or a timeout passes. Each timed
 * method starts a Stopwatch and gives every port call only what is left of the budget, so one
 * deadline covers the whole operation. The spool, raw-command and StarConfig methods all follow
 * one pattern: a parser builds the request bytes, the port writes them, and the bytes received
 * pile up in a list that the parser reparses until it reports Success or Failure. The constructor
 * flags gate those methods through the check calls made before any bytes are sent, and each error
 * is logged before it is thrown.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10AuthenticationException
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.CommandSet
import com.starmicronics.stario10.internal.command.InitCommands.InitCommandSet
import com.starmicronics.stario10.internal.command.PaperCommands.PaperCommandSet
import com.starmicronics.stario10.internal.command.PrintArea
import com.starmicronics.stario10.internal.command.PrintCommands.PrintCommandSet
import com.starmicronics.stario10.internal.commandparser.AreaPasswordParser
import com.starmicronics.stario10.internal.commandparser.ConfigResponseParser
import com.starmicronics.stario10.internal.commandparser.JobStatusParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.commandparser.ResponseMatcher
import com.starmicronics.stario10.internal.commandparser.SpoolJobStatusParser
import com.starmicronics.stario10.internal.commandparser.SpoolPrintParser
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.spooler.SpoolJobInfo
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 * The three feature flags default to false and are returned unchanged by the matching
 * is...Supported overrides below.
 */
class PrinterSession (
    override val port: PrinterPort,
    private val isSpoolPrintSupported: Boolean = false,
    private val isStarConfigSupported: Boolean = false,
    private val isGetCommandAvailableInformationSupported: Boolean = false
) : PrinterControl(port, isSpoolPrintSupported, isStarConfigSupported, isGetCommandAvailableInformationSupported) {
    companion object {
        /**
         * Quiet period in milliseconds after which drainResponses treats the line as drained.
         */
        private const val idleLimitMs = 50
    }

    /**
     * Waits until the printer reports that it is done and holds no paper, then sends the paper end
     * command. A device error reported before anything is written is thrown at once. Inside the
     * polling loop, device errors and the deadline are turned into exceptions, and when the
     * deadline has passed they are replaced by one that depends on whether paper is still present.
     */
    override fun waitForPaperEject(timeout: Int) {
        val stopWatch = Stopwatch()
        stopWatch.start()
        // Each port call receives the remaining budget, for example a timeout of 3000 with 120 ms
        // elapsed gives 2880.
        var status = port.getStatus(timeout - stopWatch.elapsed().toInt())
        if (status.hasError) {
            val e = StarIO10UnprintableException(StarIO10ErrorMessage.DeviceHasError.errorText, StarIO10ErrorCode.DeviceHasError, status)
            Logger.newLogger(this).logInfo { Logger.formatError(e) }
            throw e
        }
        // Initialize, paper start, print reset and a status request go out together in one write,
        // in this order.
        val cmd = ArrayList<Byte>().apply {
            addAll(InitCommandSet.initializeCommand().toList())
            addAll(PaperCommandSet.startCommand().toList())
            addAll(PrintCommandSet.resetCommand().toList())
            addAll(CommandSet.StatusCommandSet.requestCommand().toList())
        }
        port.write(cmd, timeout - stopWatch.elapsed().toInt())
        // The buffer is reused and from here on holds only the status request, which is resent
        // after each status that does not meet the exit condition.
        cmd.clear()
        cmd.addAll(CommandSet.StatusCommandSet.requestCommand().toList())
        try {
            while (true) {
                status = port.getStatus(timeout - stopWatch.elapsed().toInt())
                if (status.hasError) {
                    throw StarIO10UnprintableException(StarIO10ErrorMessage.DeviceHasError.errorText, StarIO10ErrorCode.DeviceHasError, status)
                } else if (status.detailInternal.completionState() == 0 && status.detailInternal.paperPresent != true && status.detailInternal.isPaperEjectReady() != false && status.detailInternal.isPresenterReady() != false) {
                    break
                }
                port.write(cmd, timeout - stopWatch.elapsed().toInt())
                // An exception with an empty message only serves to leave the loop; the catch
                // below replaces it because the deadline has passed.
                if (timeout < stopWatch.elapsed()) {
                    throw StarIO10Exception("")
                }
                Thread.sleep(100)
            }
        } catch (e: StarIO10Exception) {
            var finalException = e
            // The thrown exception is swapped only when the deadline has passed, so a device error
            // found in time keeps its DeviceHasError code. After a timeout, paper still present
            // gives PrinterHoldingPaper, and anything else gives InitializeFailed, with the last
            // status attached.
            if (timeout < stopWatch.elapsed()) {
                finalException = if (status.detailInternal.paperPresent == true) {
                    StarIO10UnprintableException(StarIO10ErrorMessage.PrinterIsHoldingPaper.errorText, StarIO10ErrorCode.PrinterHoldingPaper, status)
                } else {
                    StarIO10UnprintableException(StarIO10ErrorMessage.InitializeFailed.errorText, status = status)
                }
            }
            Logger.newLogger(this).logInfo { Logger.formatError(finalException) }
            throw finalException
        }
        // This point is reached only after a successful break, so the end command is never sent
        // when the wait fails.
        port.write(PaperCommandSet.endCommand().toList(), timeout - stopWatch.elapsed().toInt())
    }

    /**
     * Sends the completion and paper start commands, then polls the status until completionState
     * reads 1. This catch takes any Exception, unlike waitForPaperEject. Once the deadline has
     * passed, every failure, including a device error or a write failure, is reported as
     * PrintingTimeout without a status attached.
     */
    override fun waitForPrintCompletion(timeout: Int) {
        val stopWatch = Stopwatch()
        stopWatch.start()
        val cmd = ArrayList<Byte>().apply {
            addAll(PrintCommandSet.completionCommand().toList())
            addAll(PaperCommandSet.startCommand().toList())
        }
        try {
            // The write sits inside the try, so a write that fails after the deadline is also
            // reported as a print timeout.
            port.write(cmd, timeout - stopWatch.elapsed().toInt())
            while (true) {
                val status = port.getStatus(timeout - stopWatch.elapsed().toInt())
                if (status.hasError) {
                    throw StarIO10UnprintableException(StarIO10ErrorMessage.DeviceHasError.errorText, StarIO10ErrorCode.DeviceHasError, status)
                } else if (status.detailInternal.completionState() == 1) {
                    break
                }
                if (timeout < stopWatch.elapsed()) {
                    throw StarIO10Exception("")
                }
                // Polling is slower, at 200 ms instead of 100 ms, when the session was built with
                // spool printing enabled.
                if (isSpoolPrintSupported()) {
                    Thread.sleep(200)
                } else {
                    Thread.sleep(100)
                }
            }
        } catch (e: Exception) {
            var finalException = e
            if (timeout < stopWatch.elapsed()) {
                finalException = StarIO10UnprintableException(StarIO10ErrorMessage.PrintTimedOut.errorText, StarIO10ErrorCode.PrintingTimeout)
            }
            Logger.newLogger(this).logInfo { Logger.formatError(finalException) }
            throw finalException
        }
    }

    /**
     * Sends the clear command with both flags false and then reads and discards incoming bytes
     * until the line has been quiet for idleLimitMs. If the line keeps sending data past the
     * timeout, the method throws a BadResponse exception with the InitializeFailed text.
     */
    fun drainResponses(timeout: Int) {
        val stopWatch = Stopwatch()
        stopWatch.start()
        // The write gets the full timeout, which is the same as the remaining budget because
        // almost no time has passed yet.
        port.write(CommandSet.StatusCommandSet.clearCommand(false, false).toList(), timeout)
        val idleWatch = Stopwatch()
        idleWatch.start()
        // Finished once nothing has been received for idleLimitMs
        while (true) {
            val data = port.read(1024)
            if (data.isNotEmpty()) {
                // idleWatch is started again on each non-empty read, so if bytes arrive at 0 ms
                // and at 30 ms, the loop ends once about 80 ms have passed.
                idleWatch.start()
            }
            // The quiet check comes before the timeout check, so a line that falls quiet just at
            // the deadline still counts as drained.
            if (idleLimitMs < idleWatch.elapsed()) {
                break
            }
            if (timeout < stopWatch.elapsed()) {
                val e = StarIO10BadResponseException(StarIO10ErrorMessage.InitializeFailed.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                throw e
            }
            Thread.sleep(10)
        }
    }

    override fun isCommandAvailableInfoSupported(): Boolean {
        return isGetCommandAvailableInformationSupported
    }

    /**
     * waitForPrintCompletion uses this flag to pick its polling interval.
     */
    override fun isSpoolPrintSupported(): Boolean {
        return isSpoolPrintSupported
    }

    override fun isStarConfigSupported(): Boolean {
        return isStarConfigSupported
    }

    /**
     * Sends the clear command with both flags true in a single write and reads no response back,
     * unlike drainResponses.
     */
    fun clearPrinterState(timeout: Int) {
        port.write(CommandSet.StatusCommandSet.clearCommand(true, true).toList(), timeout)
    }

    /**
     * Returns the spooled job statuses parsed from the device's reply. The size argument must be
     * between 0 and 2000 inclusive, so 2000 passes and 2001 is rejected before anything is
     * written. If the reply parses but shows the spooler disabled, the method throws
     * InvalidOperation instead of returning jobs.
     */
    override fun getSpoolJobs(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        checkSpoolSupported()
        if (size < 0 || 2001 <= size) {
            val e = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorText)
            Logger.newLogger(this).logInfo { Logger.formatError(e) }
            throw e
        }
        val stopWatch = Stopwatch()
        stopWatch.start()
        val parser = SpoolJobStatusParser(size)
        port.write(parser.bytes, timeout - stopWatch.elapsed().toInt())
        val rsp = ArrayList<Byte>()
        // Bytes accumulate across reads and the parser gets the whole buffer each time, so a reply
        // split over several reads parses once it is complete.
        while (true) {
            rsp.addAll(port.read(1024))
            val result = parser.parse(rsp, rsp.size)
            when (result.state) {
                ParseState.Success -> {
                    if (!parser.isSpoolerEnabled) {
                        val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.SpoolerIsDisabled.errorText, StarIO10ErrorCode.SpoolerIsDisabled)
                        Logger.newLogger(this).logInfo { Logger.formatError(e) }
                        throw e
                    }
                    return parser.jobs
                }
                ParseState.Failure -> {
                    val e = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(e) }
                    throw e
                }
                else -> {}
            }
            // The deadline is checked only after parsing, so data that arrives just before the
            // timeout is still used.
            if (timeout < stopWatch.elapsed()) {
                val e = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                throw e
            }
            Thread.sleep(10)
        }
    }

    /**
     * Sends the bytes built by a ResponseMatcher for the command and returns its matched flag once
     * the reply parses. A false result is returned, not thrown; only an unparsable reply or the
     * timeout raises an exception.
     */
    override fun sendRawCommand(command: List<Byte>, timeout: Int): Boolean {
        checkCommandAvailabilitySupported()
        val stopWatch = Stopwatch()
        stopWatch.start()
        val parser = ResponseMatcher(command)
        port.write(parser.bytes, timeout - stopWatch.elapsed().toInt())
        val rsp = ArrayList<Byte>()
        while (true) {
            rsp.addAll(port.read(1024))
            val result = parser.parse(rsp, rsp.size)
            when (result.state) {
                ParseState.Success -> {
                    return parser.matched
                }
                ParseState.Failure -> {
                    val e = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(e) }
                    throw e
                }
                else -> {}
            }
            if (timeout < stopWatch.elapsed()) {
                val e = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                throw e
            }
            Thread.sleep(10)
        }
    }

    /**
     * Submits data as a spool job and returns the job id from the reply. A reply that parses but
     * reports failure is mapped by error code: 1 gives an ArgumentException, 2 insufficient spool
     * buffer, 3 spooler disabled, and any other code a plain StarIO10Exception with UnknownError
     * text.
     */
    override fun spoolPrint(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobInfo, timeout: Int): Int {
        checkSpoolSupported()
        val stopWatch = Stopwatch()
        stopWatch.start()
        val parser = SpoolPrintParser(data, starSpoolJobSettings, additionalInfo)
        port.write(parser.bytes, timeout - stopWatch.elapsed().toInt())
        val rsp = ArrayList<Byte>()
        while (true) {
            rsp.addAll(port.read(1024))
            val result = parser.parse(rsp, rsp.size)
            when (result.state) {
                ParseState.Success -> {
                    if (!parser.isSucceeded()) {
                        // Map the device's error code to an exception
                        var finalException = StarIO10Exception(StarIO10ErrorMessage.UnknownError.errorText)
                        // The separate ifs test distinct values of one code, so at most one of
                        // them replaces the default exception.
                        if (parser.errorCode() == 1) {
                            finalException = StarIO10ArgumentException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                        }
                        if (parser.errorCode() == 2) {
                            finalException = StarIO10UnprintableException(StarIO10ErrorMessage.SpoolerBufferIsNotEnough.errorText, StarIO10ErrorCode.SpoolerBufferIsNotEnough)
                        }
                        if (parser.errorCode() == 3) {
                            finalException = StarIO10UnprintableException(StarIO10ErrorMessage.SpoolerIsDisabled.errorText, StarIO10ErrorCode.SpoolerIsDisabled)
                        }
                        Logger.newLogger(this).logInfo { Logger.formatError(finalException) }
                        throw finalException
                    }
                    return parser.jobId()
                }
                ParseState.Failure -> {
                    val e = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(e) }
                    throw e
                }
                else -> {}
            }
            if (timeout < stopWatch.elapsed()) {
                val e = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                throw e
            }
            Thread.sleep(10)
        }
    }

    /**
     * Looks up one spool job. The id must be between 0 and 65535, so 65536 is rejected before
     * anything is written. A disabled spooler is checked before job existence, so a disabled
     * spooler gives SpoolerIsDisabled even for an unknown id.
     */
    override fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        checkSpoolSupported()
        if (jobId < 0 || 65536 <= jobId) {
            val e = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorText)
            Logger.newLogger(this).logInfo { Logger.formatError(e) }
            throw e
        }
        val stopWatch = Stopwatch()
        stopWatch.start()
        val parser = JobStatusParser(jobId)
        port.write(parser.bytes, timeout - stopWatch.elapsed().toInt())
        val rsp = ArrayList<Byte>()
        while (true) {
            rsp.addAll(port.read(1024))
            val result = parser.parse(rsp, rsp.size)
            when (result.state) {
                ParseState.Success -> {
                    if (!parser.isSpoolerEnabled()) {
                        val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.SpoolerIsDisabled.errorText, StarIO10ErrorCode.SpoolerIsDisabled)
                        Logger.newLogger(this).logInfo { Logger.formatError(e) }
                        throw e
                    }
                    // A missing job is reported as an argument error with SpoolerJobIdNotExists,
                    // not as a bad response.
                    if (!parser.isJobFound()) {
                        val e = StarIO10ArgumentException(StarIO10ErrorMessage.JobIdNotExist.errorText, StarIO10ErrorCode.SpoolerJobIdNotExists)
                        Logger.newLogger(this).logInfo { Logger.formatError(e) }
                        throw e
                    }
                    return parser.jobStatus()
                }
                ParseState.Failure -> {
                    val e = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(e) }
                    throw e
                }
                else -> {}
            }
            if (timeout < stopWatch.elapsed()) {
                val e = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                throw e
            }
            Thread.sleep(10)
        }
    }

    /**
     * Sends a StarConfig string and maps the device status in the reply. If the reply is ok,
     * status 0 means Applied, 1 means Accepted, and anything else is unknown. If it is not ok,
     * statuses 5 to 8 become format or parameter argument errors, 10 and 11 become authentication
     * errors, and any other value, such as 9, becomes an UnknownException.
     */
    override fun setStarConfig(starConfig: String, timeout: Int): StarConfigurationSetResult {
        checkStarConfigSupported()
        val stopWatch = Stopwatch()
        stopWatch.start()
        val parser = ConfigResponseParser(starConfig)
        port.write(parser.bytes, timeout - stopWatch.elapsed().toInt())
        val rsp = ArrayList<Byte>()
        while (true) {
            rsp.addAll(port.read(1024))
            val result = parser.parse(rsp, rsp.size)
            when (result.state) {
                ParseState.Success -> {
                    if (parser.isOk()) {
                        // The else branch throws from inside the when, so an ok reply with, for
                        // example, status 2 never returns a result.
                        return when (parser.status) {
                            0 -> StarConfigurationSetResult.Applied
                            1 -> StarConfigurationSetResult.Accepted
                            else -> {
                                val e = StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.errorText)
                                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                                throw e
                            }
                        }
                    } else {
                        val e = when (parser.status) {
                            5 -> StarIO10ArgumentException(StarIO10ErrorMessage.StarConfigFormatError.errorText, StarIO10ErrorCode.StarConfigurationFormatError)
                            6 -> StarIO10ArgumentException(StarIO10ErrorMessage.JsonFormatError.errorText, StarIO10ErrorCode.JsonFormatError)
                            7 -> StarIO10ArgumentException(StarIO10ErrorMessage.StarConfigParameterError.errorText, StarIO10ErrorCode.StarConfigurationParameterError)
                            8 -> StarIO10ArgumentException(StarIO10ErrorMessage.StarConfigSpecifiedFileError.errorText, StarIO10ErrorCode.StarConfigurationSpecifiedFileError)
                            10 -> StarIO10AuthenticationException(StarIO10ErrorMessage.InvalidPassword.errorText, StarIO10ErrorCode.InvalidPassword)
                            11 -> StarIO10AuthenticationException(StarIO10ErrorMessage.NeedToChangePassword.errorText, StarIO10ErrorCode.NeedToChangePassword)
                            else -> StarIO10UnknownException(StarIO10ErrorMessage.UnknownError.errorText)
                        }
                        Logger.newLogger(this).logInfo { Logger.formatError(e) }
                        throw e
                    }
                }
                ParseState.Failure -> {
                    val e = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(e) }
                    throw e
                }
                else -> {}
            }
            if (timeout < stopWatch.elapsed()) {
                val e = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                throw e
            }
            Thread.sleep(10)
        }
    }

    /**
     * Reads the StarConfig for the given area and returns the parser's result string once the
     * reply parses. A null password is allowed and is passed to the parser unchanged.
     */
    override fun getStarConfig(area: PrintArea, password: String?, timeout: Int): String {
        checkStarConfigSupported()
        // Kotlin length counts UTF-16 units, so 31 units are accepted and 32 are rejected before
        // any request is written.
        if (password != null && 31 < password.length) {
            val e = StarIO10ArgumentException(StarIO10ErrorMessage.SpecifiedArgumentValueIsOutOfSpecification.errorText)
            Logger.newLogger(this).logInfo { Logger.formatError(e) }
            throw e
        }
        val stopWatch = Stopwatch()
        stopWatch.start()
        val parser = AreaPasswordParser(area, password)
        port.write(parser.bytes, timeout - stopWatch.elapsed().toInt())
        val rsp = ArrayList<Byte>()
        while (true) {
            rsp.addAll(port.read(1024))
            val result = parser.parse(rsp, rsp.size)
            when (result.state) {
                // No status checks happen here; whatever the parser produced on Success is
                // returned directly.
                ParseState.Success -> {
                    return parser.result()
                }
                ParseState.Failure -> {
                    val e = StarIO10BadResponseException(StarIO10ErrorMessage.BadResponseFromDevice.errorText)
                    Logger.newLogger(this).logInfo { Logger.formatError(e) }
                    throw e
                }
                else -> {}
            }
            // Like the other request loops, the timeout check runs after parsing, and the loop
            // then sleeps 10 ms before reading again.
            if (timeout < stopWatch.elapsed()) {
                val e = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(e) }
                throw e
            }
            Thread.sleep(10)
        }
    }
}
