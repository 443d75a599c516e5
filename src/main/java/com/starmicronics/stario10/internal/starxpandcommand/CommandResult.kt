package com.starmicronics.stario10.internal.starxpandcommand

/**
 * What the native parser's b() returns: the command built from a template and its field data,
 * and a log entry about it (logCode -1 when there is nothing to log). The native side builds it
 * through this constructor.
 */
class CommandResult(
    val command: String,
    val logCode: Int,
    val logMessage: String,
    val logDetail: String,
)
