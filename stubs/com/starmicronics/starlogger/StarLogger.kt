// Stand-in for the outside `starlogger` library that the Star SDK logs through: it writes
// the header and each log line, with a timestamp, to a file of the day in the log directory.
package com.starmicronics.starlogger

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object StarLogger {
    @Volatile private var directory: File? = null

    fun setLogDirectory(path: String) {
        directory = File(path)
    }

    /** Opens the log with a header: a separator line and the given description. */
    fun writeHeader(description: String) = append("==== StarIO10 log ====\n$description\n")

    /** The writer of log lines. */
    object a {
        fun b(line: String) = append("${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())} $line\n")
    }

    @Synchronized
    private fun append(text: String) {
        val dir = directory ?: return
        dir.mkdirs()
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        File(dir, "StarIO10_$day.log").appendText(text)
    }
}
