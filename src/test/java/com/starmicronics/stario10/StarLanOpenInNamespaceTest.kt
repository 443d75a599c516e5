package com.starmicronics.stario10

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn.State
import standin.printer.StarLanStandIn
import standin.printer.StarPrinterDevice

/** The open searches the network (UDP 22222), so this runs in a namespace of its own. */
@RunWith(RobolectricTestRunner::class)
class StarLanOpenInNamespaceTest {
    @Test
    fun openDetectsTheModelFromTheStandInsAnswerByAddressAndByMacAddress() {
        val device = StarPrinterDevice("TSP143IV (STR-001)", State.ONLINE)
        StarLanStandIn(device, "0.0.0.0").start().use {
            // By MAC address with auto-switch, the open also reads and stores the printer's addresses.
            for ((identifier, autoSwitch) in listOf("127.0.0.1" to false, device.nicFields().getValue("macAddress") to true)) {
                val printer = StarPrinter(StarConnectionSettings(InterfaceType.Lan, identifier, autoSwitch), RuntimeEnvironment.getApplication())
                runBlocking { printer.openAsync().await() }
                assertEquals(StarPrinterModel.TSP100IV, printer.information?.model)
                assertEquals(StarPrinterEmulation.StarPRNT, printer.information?.emulation)
                if (autoSwitch) assertEquals(device.nicFields()["macAddress"], printer.information?.connectionIdentifier?.macAddress)
                runBlocking { printer.closeAsync().await() }
            }
        }
    }
}
