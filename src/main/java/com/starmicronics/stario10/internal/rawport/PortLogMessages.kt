package com.starmicronics.stario10.internal.rawport

import com.starmicronics.stario10.internal.log.Logger

/*
 * Log texts of the raw ports, built only when logging is on (they run inside a log lambda).
 */

internal fun NotSupportedSettingLog(e: Exception) = Logger.formatError(e)

internal fun NotSupportedLog(e: Exception) = Logger.formatError(e)

internal fun DeviceNotFoundLog(e: Exception) = Logger.formatError(e)

internal fun BluetoothUnavailableLog(e: Exception) = Logger.formatError(e)

internal fun DeviceMissingLog(e: Exception) = Logger.formatError(e)

internal fun OpenFailedLog(e: Exception) = Logger.formatError(e)

internal fun WriteSocketMissingLog(e: Exception) = Logger.formatError(e)

internal fun WriteFailedLog(e: Exception) = Logger.formatError(e)

internal fun ReadSocketMissingLog(e: Exception) = Logger.formatError(e)

internal fun WrittenChunkLog(data: ByteArray) = Logger.formatWrite(data)

internal fun ReceivedDataLog(data: ByteArray) = Logger.formatReceived(data)
