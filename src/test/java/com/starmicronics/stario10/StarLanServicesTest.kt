package com.starmicronics.stario10

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn.State
import standin.printer.StarLanStandIn
import standin.printer.StarPrinterDevice

/** Spool printing, StarConfiguration and a firmware update on an mC-Label2 stand-in over LAN. */
@RunWith(RobolectricTestRunner::class)
class StarLanServicesTest {
    private val device = StarPrinterDevice("mC-Label2", State.ONLINE)
    private val address = starTestAddress(50)
    private val standIn = StarLanStandIn(device, address).start()
    private val printer = StarPrinter(
        StarPrinterInformation().apply { model = StarPrinterModel.mC_Label2; emulation = StarPrinterEmulation.StarPRNT },
        StarConnectionSettings(InterfaceType.Lan, address), RuntimeEnvironment.getApplication()
    ).apply { runBlocking { openAsync().await() } }

    @After
    fun close() {
        runBlocking { printer.closeAsync().await() }
        standIn.close()
    }

    private fun <T> call(block: suspend StarPrinter.() -> T): T = runBlocking { printer.block() }

    /**
     * Any StarIO10Exception subclass is caught, so tests compare error codes rather than exception
     * types.
     */
    private fun errorOf(block: suspend StarPrinter.() -> Any) =
        assertThrows(StarIO10Exception::class.java) { call(block) }.errorCode

    @Test
    fun aSpooledJobIsPrintedAndReportedByIdAndInTheList() {
        // By the assertions below, the arguments are retry off, a timeout of 120 and the note
        // 'Bord 7'.
        val settings = StarSpoolJobSettings(false, 120, "Bord 7")
        val id = call { printAsync("""[{"text": "Kaffe\n"}]""", settings).await() }
        assertEquals(listOf("Kaffe"), device.lines())
        val job = call { getSpoolJobStatusAsync(id).await() }
        assertEquals(listOf(id, SpoolJobState.Completed, SpoolJobReceivedInterface.Lan, "Bord 7", 120, false),
            listOf(job.jobId, job.jobState, job.jobReceivedInterface, job.jobSettings.note, job.jobSettings.timeout, job.jobSettings.isRetryEnabled))
        // hostOS is 'Android' followed by the release that Robolectric reports.
        assertEquals("Android${android.os.Build.VERSION.RELEASE}", job.hostOS)
        val second = call { printAsync("""[{"text": "Te\n"}]""", settings).await() }
        // The list holds both jobs, in the order they were printed.
        assertEquals(listOf(id, second), call { getSpoolJobStatusListAsync(5).await() }.map { it.jobId })
    }

    @Test
    fun anUnknownJobIdAndADisabledSpoolerFail() {
        assertEquals(StarIO10ErrorCode.SpoolerJobIdNotExists, errorOf { getSpoolJobStatusAsync(42).await() })
        device.services().setSpoolerEnabled(false)
        assertEquals(StarIO10ErrorCode.SpoolerIsDisabled, errorOf { printAsync("""[{"text": "x\n"}]""", StarSpoolJobSettings()).await() })
        assertEquals(StarIO10ErrorCode.SpoolerIsDisabled, errorOf { getSpoolJobStatusListAsync(5).await() })
        // The rejected job printed nothing.
        assertEquals(emptyList<String>(), device.lines())
    }

    @Test
    fun theConfigurationIsSetAndReadWithItsPassword() {
        val configuration = """{"title":"Kitchen","version":"1.0.0"}"""
        assertEquals(StarConfigurationSetResult.Applied, call { setStarConfigurationAsync(configuration).await() })
        // The password is set only after the first set, so here only the read needs it.
        device.services().setPassword("secret")
        assertEquals(configuration, call { getStarConfigurationAsync("secret").await() })
        assertEquals(StarIO10ErrorCode.InvalidPassword, errorOf { getStarConfigurationAsync("guess").await() })
        // A configuration that carries a firmwares list is only Accepted, not Applied.
        assertEquals(StarConfigurationSetResult.Accepted, call { setStarConfigurationAsync("""{"title":"FW","version":"1.0.0","firmwares":[]}""").await() })
        assertEquals(true, call { getDefaultStarConfigurationAsync().await() }.contains("\"title\":\"Star stand-in\""))
    }

    @Test
    fun aFirmwareImageReachesThePrinter() {
        // The stand-in takes an image framed as ESC GS ) F and its length; 300,000 bytes go in three
        // writes of at most 128 KiB.
        val image = ByteArray(300_000) { (it % 251).toByte() }
        // The four bytes after ESC GS ) F give the image length little-endian: 0x000493E0 =
        // 300,000.
        val framed = byteArrayOf(0x1B, 0x1D, 0x29, 0x46, 0xE0.toByte(), 0x93.toByte(), 0x04, 0x00) + image
        call { setting!!.firmware!!.updateAsync(framed).await() }
        assertArrayEquals(image, device.services().firmwares().single())
    }
}
