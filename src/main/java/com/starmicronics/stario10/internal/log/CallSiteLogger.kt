package com.starmicronics.stario10.internal.log

import com.starmicronics.stario10.StarIO10Logger
import com.starmicronics.starlogger.StarLogger

/**
 * Logger bound to a specific invocation site.
 *
 * Instances are created through [Logger.newLogger], which captures the class and method name
 * of the call site; these are written along with each message.
 */
internal class CallSiteLogger(
    private val sender: Any,
    private val className: String,
    private val methodName: String,
    lineNumber: Int,
) {
    /**
     * The lambda runs only when logging is enabled, so callers pay no formatting cost otherwise.
     */
    fun logInfo(messageFactory: () -> String) = logLazy(LogLevel.Info, messageFactory)

    private fun logLazy(
        level: LogLevel,
        messageFactory: () -> String?
    ) {
        if (!isLoggable(level)) {
            return
        }
        writeLog(level, messageFactory())
    }

    private fun writeLog(level: LogLevel, message: String?) {
        // Thread id and sender hash code tell apart concurrent calls and instances of the same
        // class.
        StarLogger.a.b("Thread: ${Thread.currentThread().id}, [${sender.hashCode()}] $className#$methodName $message")
    }

    /**
     * Decided only by the global StarIO10Logger switch, whatever the level.
     */
    private fun isLoggable(level: LogLevel): Boolean {
        return StarIO10Logger.isLogging()
    }
}
