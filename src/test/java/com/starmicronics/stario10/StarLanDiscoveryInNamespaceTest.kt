package com.starmicronics.stario10

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn.State
import standin.printer.StarLanStandIn
import standin.printer.StarPrinterDevice
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The LAN search broadcasts on the namespace's network (10.77.0.0/24), where the
 * stand-in listens on every address, and reports it by its answer.
 */
@RunWith(RobolectricTestRunner::class)
class StarLanDiscoveryInNamespaceTest {
    @Test
    fun theStandInIsFoundByItsAnswerAndTheSearchFinishes() {
        // The name as a StarPRNT TSP143IV gives it in its device ID (the model table's pattern).
        val device = StarPrinterDevice("TSP143IV (STR-001)", State.ONLINE)
        StarLanStandIn(device, "0.0.0.0").start().use {
            val found = LinkedBlockingQueue<StarPrinter>()
            val finished = CountDownLatch(1)
            StarDeviceDiscoveryManagerFactory.create(InterfaceType.Lan, RuntimeEnvironment.getApplication()).apply {
                // Discovery runs 2 seconds, well inside the 10-second wait below, so a timeout
                // means the finish callback never came.
                discoveryTime = 2000
                callback = object : StarDeviceDiscoveryManager.Callback {
                    override fun onPrinterFound(printer: StarPrinter) { found += printer }
                    override fun onDiscoveryFinished() { finished.countDown() }
                }
                startDiscovery()
            }
            assertTrue(finished.await(10, TimeUnit.SECONDS))
            // single() also fails when the same printer is reported twice.
            val printer = found.single()
            val mac = device.nicFields().getValue("macAddress")
            assertEquals(mac, printer.connectionSettings.identifier)
            // The device ID name TSP143IV must come back as the model TSP100IV.
            assertEquals(StarPrinterModel.TSP100IV, printer.information?.model)
            val lan = printer.information!!.getDetail().lan
            assertEquals(listOf("10.77.0.1", mac), listOf(lan.ipAddress, lan.macAddress))
        }
    }
}
