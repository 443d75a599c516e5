/*
 * Keeps one process-wide logger. Its companion holds the shared logging flag, the environment text
 * and any extra header text. getInstance builds the instance once: it points StarLogger at a
 * "logs" folder under app storage and records the OS level, device model and package name. start
 * writes a header from that text only on its first call, then turns logging on. stop only clears
 * the flag, which internal code reads through isLogging.
 */
package com.starmicronics.stario10

import android.content.Context
import android.os.Build
import com.starmicronics.stario10.internal.util.AppStorage
import com.starmicronics.starlogger.StarLogger
import java.io.File

/**
 * StarIO10Loggerは、StarIO10 SDKの実行内容をログに記録するクラスです。
 * getInstance Static Method から取得した StarIO10Logger インスタンスを使用し、startメソッドを呼び出すことでログの記録を開始することができます。
 */
class StarIO10Logger private constructor() {
    /**
     * Set by the first start so that later starts skip the header and only turn logging back on.
     */
    private var started = false

    companion object {
        private var logging = false

        @Volatile
        private var instance: StarIO10Logger? = null

        private var environmentInformation: String? = null

        private var headerExtra: String? = null

        /**
         * Initialize StarLogger
         */
        private fun initialize(context: Context) {
            val logDirectory = File(AppStorage.getDirectory(context), "logs")
            StarLogger.setLogDirectory(logDirectory.path)
            environmentInformation = getEnvironmentInformationString(context)
        }

        private fun getEnvironmentInformationString(context: Context): String {
            return """
                - OS: ${Build.VERSION.SDK_INT}
                - Device: ${Build.MODEL}
                - App: ${context.packageName}
                - StarIO10 Version: 1.12.1
                
                """.trimIndent()
        }

        internal fun addStringToHeader(string: String) {
            // Appends instead of replacing, so repeated calls stack up in call order; text added
            // after the first start never reaches a header.
            headerExtra = (headerExtra ?: "") + string
        }

        /**
         * Double-checked locking: only the first call creates the instance and runs initialize, so
         * the context passed to any later call is ignored. The instance is published only once
         * initialize has run.
         */
        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: StarIO10Logger()
                    .apply {
                        initialize(context)
                        instance = this
                    }
            }

        internal fun isLogging() = logging

        internal fun setLogging(enabled: Boolean) {
            logging = enabled
        }
    }

    /**
     * ログの記録を開始します。
     */
    fun start() {
        // When neither piece of text exists the header is skipped, yet started is still set below,
        // so no later start writes one either.
        if (!started && (environmentInformation != null || headerExtra != null)) {
            val description = (environmentInformation ?: "") + (headerExtra ?: "")

            StarLogger.writeHeader(description)
        }

        started = true
        logging = true
    }

    /**
     * ログの記録を停止します。
     */
    fun stop() {
        logging = false
    }
}
