/*
 * Builds CallSiteLogger instances tagged with the class, method and line of the caller frame that
 * StackLocator returns. It also turns values into the prefixed text lines those loggers write,
 * such as "Write - ", "Received - " or "Error - ". Byte arrays are shown as hex; other values go
 * through ObjectDumper's formatter.
 */
package com.starmicronics.stario10.internal.log

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.util.ObjectDumper
import com.starmicronics.stario10.internal.util.StackLocator

/**
 * Creates [CallSiteLogger] instances bound to the caller's stack frame and formats values
 * for log messages.
 */
internal class Logger {
    companion object {
        fun newLogger(sender: Any): CallSiteLogger {
            val caller = StackLocator.findCaller(Logger::class.qualifiedName ?: "com.starmicronics.stario10.internal.log.Logger")
            // When no caller frame is found, the names fall back to "Unknown" and the line to 0.
            val className = caller?.className ?: "Unknown"
            val methodName = caller?.methodName ?: "Unknown"
            val lineNumber = caller?.lineNumber ?: 0

            return CallSiteLogger(
                sender = sender,
                className = className,
                methodName = methodName,
                lineNumber = lineNumber,
            )
        }

        fun formatWrite(data: ByteArray) = "Write - ${data.formatHex()}"

        /**
         * Writes two uppercase hex digits per byte with no separator, so bytes 0x1B and -1 give
         * "1BFF"; the %X conversion treats a negative byte as unsigned.
         */
        fun ByteArray.formatHex() = joinToString("") { byte -> "%02X".format(byte) }

        fun formatString(str: String) = "String - $str"

        fun formatParameters(vararg args: Any?): String {
            val formatted = args.map { ObjectDumper.DumpFormatter.formatValue(it) }
            // With no arguments the result is empty rather than "Parameter - ", so
            // formatParameters() logs only the call-site prefix.
            if (formatted.isEmpty()) {
                return ""
            }
            return "Parameter - ${formatted.joinToString(", ")}"
        }

        fun formatError(e: Exception) = "Error - ${ObjectDumper.DumpFormatter.formatValue(e)}"

        fun formatReceived(data: ByteArray) = "Received - ${data.formatHex()}"

        fun formatStatus(status: StarPrinterStatus) = "Status - ${ObjectDumper.DumpFormatter.formatValue(status)}"
    }
}
