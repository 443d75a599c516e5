package com.starmicronics.stario10

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn.State
import standin.printer.StarLanStandIn
import standin.printer.StarPrinterDevice

/**
 * A LAN printer whose model is known (as discovery hands it over), on the Star stand-in; the
 * detection of the model is StarLanOpenInNamespaceTest's, as it searches the network.
 */
@RunWith(RobolectricTestRunner::class)
class StarLanPrinterTest {
    private val device = StarPrinterDevice("TSP143IV (STR-001)", State.ONLINE)

    /**
     * Each call builds a new printer for the address. The 3000 ms open timeout and 1000 ms status
     * timeout keep the failing calls in the second test short.
     */
    private fun printer(address: String) = StarPrinter(
        StarPrinterInformation().apply { model = StarPrinterModel.TSP100IV; emulation = StarPrinterEmulation.StarPRNT },
        StarConnectionSettings(InterfaceType.Lan, address), RuntimeEnvironment.getApplication()
    ).apply { openTimeout = 3000; getStatusTimeout = 1000 }

    private fun status(printer: StarPrinter) = runBlocking { printer.getStatusAsync().await() }

    @Test
    fun printsACommandAndRawDataAndReadsTheStatusTheStandInReports() {
        val address = starTestAddress(10)
        StarLanStandIn(device, address).start().use {
            val printer = printer(address)
            runBlocking {
                printer.openAsync().await()
                printer.printAsync("""[{"text": "Rødgrød\n"}, {"cut": "partial"}]""").await()
                printer.printRawDataAsync("Raw line\n".toByteArray().toList()).await()
            }
            // The cut comes out as a '--- cut ---' line, and the non-ASCII text comes through
            // unchanged.
            assertEquals(listOf("Rødgrød", "--- cut ---", "Raw line"), device.lines())
            with(status(printer)) { assertFalse(hasError || coverOpen || paperEmpty || paperNearEmpty || drawerOpenCloseSignal) }

            device.setState(State.COVER_OPEN)
            device.setDrawerOpen(true)
            with(status(printer)) { assertTrue(hasError && coverOpen && drawerOpenCloseSignal && !paperEmpty) }
            device.setState(State.PAPER_NEAR_END)
            // Paper near its end is a warning, not an error: hasError stays false.
            with(status(printer)) { assertTrue(!hasError && paperNearEmpty && !paperEmpty) }
            device.setState(State.PAPER_EMPTY)
            with(status(printer)) { assertTrue(hasError && paperEmpty && !coverOpen) }
            runBlocking { printer.closeAsync().await() }
        }
    }

    @Test
    fun openingTwicePrintingBeforeOpenAndAPrinterThatIsGoneFail() {
        val address = starTestAddress(11)
        val printer = printer(address)
        val notOpened = assertThrows(StarIO10InvalidOperationException::class.java) { runBlocking { printer.printAsync("[]").await() } }
        assertEquals("Not opened.", notOpened.message)
        assertThrows(StarIO10CommunicationException::class.java) { runBlocking { printer.openAsync().await() } }

        val standIn = StarLanStandIn(device, address).start()
        runBlocking { printer.openAsync().await() }
        val twice = assertThrows(StarIO10InvalidOperationException::class.java) { runBlocking { printer.openAsync().await() } }
        assertEquals("Already Opened.", twice.message)
        standIn.close()
        assertThrows(StarIO10CommunicationException::class.java) { status(printer) }
        // The printer is closed even though its link is gone.
        runBlocking { printer.closeAsync().await() }
    }
}
