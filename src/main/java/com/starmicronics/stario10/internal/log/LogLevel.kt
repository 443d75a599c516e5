package com.starmicronics.stario10.internal.log

/**
 * Severity of a log message. Whether a message is written is decided by StarIO10Logger alone.
 */
internal enum class LogLevel {
    Info,
}
