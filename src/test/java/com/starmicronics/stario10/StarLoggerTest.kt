/*
 * Checks that StarIO10Logger writes the SDK's calls and errors to a log file in the app storage
 * between start and stop, and nothing after stop.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.util.AppStorage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StarLoggerTest {
    @Test
    fun theSdkLogsToTheAppStorageFromStartUntilStop() {
        val context = RuntimeEnvironment.getApplication()
        val logger = StarIO10Logger.getInstance(context)
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "192.0.2.10"), context)
        logger.start()
        assertThrows(StarIO10InvalidOperationException::class.java) { runBlocking { printer.printAsync("[]").await() } }
        logger.stop()
        assertThrows(StarIO10InvalidOperationException::class.java) { runBlocking { printer.getStatusAsync().await() } }

        // single needs exactly one file in the logs directory, so no other log may be left there
        // from earlier.
        val log = File(AppStorage.getDirectory(context), "logs").listFiles()!!.single().readText()
        assertTrue(log, log.startsWith("==== StarIO10 log ====") && log.contains("- App: ${context.packageName}"))
        assertTrue(log, log.contains("com.starmicronics.stario10.StarPrinter#printAsync Parameter - []"))
        assertTrue(log, log.contains("StarIO10InvalidOperationException: Not opened."))
        assertFalse(log, log.contains("getStatusAsync"))
    }
}
