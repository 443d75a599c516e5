/*
 * Tests StarPrinter over classic Bluetooth. RfcommStandIn peers are attached by StarHardware as
 * bonded devices and served through RfcommShadow, and every peer prints into the one
 * StarPrinterDevice. attach's refusedConnects makes that many first connection attempts fail.
 */
package com.starmicronics.stario10

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.bluetooth.RfcommStandIn
import standin.link.StarLink
import standin.printer.PrinterStandIn.State
import standin.printer.StarPrinterDevice

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StarHardware.RfcommShadow::class, StarHardware.UsbRequestShadow::class, StarHardware.UsbConnectionShadow::class])
class StarBluetoothTest {
    private val device = StarPrinterDevice("mC-Print3", State.ONLINE)

    private fun attach(address: String, name: String, refusedConnects: Int = 0) =
        StarHardware.attach(RfcommStandIn(address, name, StarLink(device, emptyMap())), refusedConnects)

    @Test
    fun opensDetectsTheModelPrintsAndReadsTheStatus() {
        attach("00:11:62:0C:1A:01", "mC-Print3-1A01")
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "0011620C1A01"), RuntimeEnvironment.getApplication())
        // Opens, checks that the model is detected, prints, and confirms that PAPER_EMPTY shows up
        // in the status.
        StarHardware.openPrintReadTheStatusAndClose(printer, device, StarPrinterModel.mC_Print3, State.PAPER_EMPTY) { it.paperEmpty }
    }

    @Test
    fun aConnectionRefusedOnceIsTriedAgainAndTheOpenSucceeds() {
        // One refused connection attempt; because the open still succeeds, StarPrinter must
        // connect again.
        attach("00:11:62:0C:1A:04", "mC-Print3-1A04", refusedConnects = 1)
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, "0011620C1A04"), RuntimeEnvironment.getApplication())
        runBlocking {
            printer.openAsync().await()
            printer.printRawDataAsync("Raw line\n".toByteArray().toList()).await()
            printer.closeAsync().await()
        }
        // The print after the retried open reaches the device.
        assertEquals(listOf("Raw line"), device.lines())
    }

    @Test
    fun discoveryReportsTheBondedPrintersOfStarAddresses() {
        attach("00:11:62:0C:1A:02", "mC-Print3-1A02")
        // Bonded as well, but under a different address prefix, and discovery leaves it out.
        attach("AA:BB:CC:0C:1A:03", "mC-Print3-1A03")
        val found = StarHardware.discover(InterfaceType.Bluetooth)
        assertEquals(listOf("0011620C1A02"), found.map { it.connectionSettings.identifier })
        assertEquals(StarPrinterModel.mC_Print3, found.single().information?.model)
    }
}
