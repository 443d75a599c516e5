package com.starmicronics.stario10

import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn.State
import standin.printer.StarLanStandIn
import standin.printer.StarPrinterDevice
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The four delegates follow the stand-in's state changes over LAN, until the link is lost and the printer is closed. */
@RunWith(RobolectricTestRunner::class)
class StarMonitorTest {
    /**
     * The delegates add to this queue while the test thread polls it with a timeout.
     */
    private val events = LinkedBlockingQueue<String>()

    /** Waits for all of the events, in any order. */
    private fun expect(vararg expected: String, within: Long = 5000) {
        // Events beyond the expected ones are taken and ignored. Events still queued when a call
        // returns are left for the next expect.
        val seen = mutableListOf<String>()
        val deadline = System.currentTimeMillis() + within
        while (!seen.containsAll(expected.toList())) {
            // Once the deadline has passed, the remaining time is zero or less and poll returns
            // null at once. fail throws, and the let only gives the elvis a String type.
            seen += events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: fail("saw $seen, not all of ${expected.toList()}").let { "" }
        }
    }

    @Test
    fun delegatesFollowTheStandInsChangesAndALostLink() {
        val device = StarPrinterDevice("mC-Label2", State.ONLINE)
        val address = starTestAddress(60)
        val standIn = StarLanStandIn(device, address).start()
        val printer = StarPrinter(
            StarPrinterInformation().apply { model = StarPrinterModel.mC_Label2; emulation = StarPrinterEmulation.StarPRNT },
            StarConnectionSettings(InterfaceType.Lan, address), RuntimeEnvironment.getApplication()
        )
        printer.printerDelegate = object : PrinterDelegate {
            override fun onReady() { events += "ready" }
            override fun onError() { events += "error" }
            override fun onPaperNearEmpty() { events += "near empty" }
            override fun onPaperEmpty() { events += "paper empty" }
            override fun onCoverOpened() { events += "cover opened" }
            override fun onCoverClosed() { events += "cover closed" }
            override fun onCommunicationError(e: StarIO10Exception) { events += "lost" }
        }
        printer.drawerDelegate = object : DrawerDelegate {
            override fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) { events += "drawer $openCloseSignal" }
        }
        printer.inputDeviceDelegate = object : InputDeviceDelegate {
            override fun onConnected() { events += "input connected" }
            override fun onDataReceived(data: List<Byte>) { events += "input " + String(data.toByteArray()) }
        }
        printer.displayDelegate = object : DisplayDelegate {
            override fun onConnected() { events += "display connected" }
            override fun onDisconnected() { events += "display disconnected" }
        }
        runBlocking { printer.openAsync().await() }
        expect("ready", "cover closed", "drawer false", "display disconnected")
        device.setState(State.COVER_OPEN)
        expect("error", "cover opened")
        device.setState(State.PAPER_NEAR_END)
        // Leaving the cover-open state reports ready and cover closed as well as near empty.
        expect("ready", "cover closed", "near empty")
        device.setState(State.PAPER_EMPTY)
        expect("error", "paper empty")
        device.setDrawerOpen(true)
        expect("drawer true")
        device.services().setInputDeviceConnected(true)
        // The expected text is the whole string, so these bytes must reach onDataReceived in one
        // call.
        device.services().inputDeviceSends("4006381333931".toByteArray())
        expect("input connected", "input 4006381333931")
        device.services().setDisplayConnected(true)
        expect("display connected")
        // The status link is retried for the monitor's 10 s budget before the loss is reported.
        standIn.close()
        // 15 s leaves room beyond the monitor's 10 s budget.
        expect("lost", within = 15000)
        // The lost link closes the printer, which opens again once the stand-in is back.
        val deadline = System.currentTimeMillis() + 20000
        // Only StarIO10InvalidOperationException, the error of a closed printer, ends the loop. A
        // communication error means the printer is still open, so the check is repeated every 100
        // ms.
        while (runCatching { runBlocking { printer.getStatusAsync().await() } }.exceptionOrNull() !is StarIO10InvalidOperationException) {
            if (System.currentTimeMillis() > deadline) fail("the printer is still open after the lost link")
            Thread.sleep(100)
        }
        StarLanStandIn(device, address).start().use {
            runBlocking {
                printer.openAsync().await()
                printer.closeAsync().await()
            }
        }
    }
}
