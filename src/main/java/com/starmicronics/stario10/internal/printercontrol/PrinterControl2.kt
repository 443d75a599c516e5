/*
 * PrinterControl2 declares the print, spool, spool-status and configuration calls, each bounded by
 * a timeout. PrinterControl implements all six. Its write shares the timeout across the eject
 * wait, the send and the completion wait, and its remaining calls throw an unsupported-model error
 * unless a subclass supports them.
 */
package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.command.PrintArea
import com.starmicronics.stario10.internal.spooler.SpoolJobInfo

/**
 * What StarPrinter and its setting ask of a printer control, whatever the emulation.
 */
interface PrinterControl2 {
    fun write(data: List<Byte>, timeout: Int)
    /**
     * PrinterControl's own version always throws an unsupported-model error.
     */
    fun spoolPrint(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobInfo, timeout: Int): Int
    fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus
    fun getSpoolJobStatusList(size: Int, timeout: Int): List<StarSpoolJobStatus>
    fun setStarConfiguration(starConfiguration: String, timeout: Int): StarConfigurationSetResult
    fun getStarConfiguration(area: PrintArea, password: String?, timeout: Int): String
}
