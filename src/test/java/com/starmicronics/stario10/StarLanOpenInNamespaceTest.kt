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

/** The open searches the network (UDP 22222), so this runs in a namespace of its own (PLAN 8). */
@RunWith(RobolectricTestRunner::class)
class StarLanOpenInNamespaceTest {
    @Test
    fun openDetectsTheModelFromTheStandInsAnswerByAddressAndByMacAddress() {
        val device = StarPrinterDevice("TSP143IV (STR-001)", State.ONLINE)
        StarLanStandIn(device, "0.0.0.0").start().use {
            for (identifier in listOf("127.0.0.1", device.nicFields().getValue("macAddress"))) {
                val printer = StarPrinter(StarConnectionSettings(InterfaceType.Lan, identifier), RuntimeEnvironment.getApplication())
                runBlocking { printer.openAsync().await() }
                assertEquals(StarPrinterModel.TSP100IV, printer.information?.model)
                assertEquals(StarPrinterEmulation.StarPRNT, printer.information?.emulation)
                runBlocking { printer.closeAsync().await() }
            }
        }
    }
}
