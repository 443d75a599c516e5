/*
 * Checks that Printer's firmware list download and firmware update both end with callback code 35
 * while the firmware server is out of reach, and that an empty model name is refused at once. The
 * test starts stand and passes the port it returns through the epos2.port property before
 * connecting. Listener callbacks become strings on a queue, so each assertion waits for the next
 * event in order.
 */
package com.epson.epos2.printer

import com.epson.epos2.Epos2Exception
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn

/**
 * The firmware list and update ask the jar's fixed firmware server (no setting points elsewhere),
 * so they run inside the namespace that .ci/netns makes, where that server cannot be reached.
 */
@RunWith(RobolectricTestRunner::class)
class PrinterFirmwareInNamespaceTest {
    @Test fun listAndUpdateReportThatTheServerIsOutOfReach() {
        val stand = PrinterStandIn("127.0.0.1", 0, PrinterStandIn.State.ONLINE)
        // stand was built with port 0, so the port that start() returns is the one published, and
        // it is set before connect.
        System.setProperty("epos2.port", stand.start().toString())
        val context = RuntimeEnvironment.getApplication()
        val printer = Printer(Printer.TM_T20, Printer.MODEL_ANK, context)
        printer.connect("TCP:127.0.0.1", Printer.PARAM_DEFAULT)
        val events = LinkedBlockingQueue<String>()
        // One slot through which the listener hands the FirmwareInfo back; updateFirmware is given
        // it later.
        val firmware = arrayOfNulls<FirmwareInfo>(1)
        val listener = object : FirmwareUpdateListener {
            override fun onReceiveFirmwareInformation(info: FirmwareInfo) { firmware[0] = info }
            override fun onDownloadFirmwareList(code: Int, list: Array<FirmwareInfo>?) { events.add("list $code $list") }
            override fun onUpdateFirmware(code: Int, size: Int) { events.add("update $code $size") }
            override fun onFirmwareUpdateProgress(task: String, progress: Float) { events.add("$task $progress") }
            override fun onUpdateVerify(code: Int) { }
        }
        printer.downloadFirmwareList("TM-T20III", listener)
        // Poll waits up to 70 s; the string reads code 35 with a null list.
        assertEquals("list 35 null", events.poll(70, TimeUnit.SECONDS))
        // Must come before updateFirmware, because only this call fills firmware[0].
        printer.getPrinterFirmwareInfo(15000, listener)
        printer.updateFirmware(firmware[0], listener, context)
        // The update reports progress 0.1 and then 1.0 for the preparation task, and then fails
        // with code 35 and size 0.
        assertEquals(listOf("Preparation. 0.1", "Preparation. 1.0", "update 35 0"),
            List(3) { events.poll(70, TimeUnit.SECONDS) })
        // An empty name fails at once with an exception instead of a callback; the result is 0
        // only if nothing is thrown.
        val error = try { printer.downloadFirmwareList("", listener); 0 } catch (e: Epos2Exception) { e.errorStatus }
        assertEquals(Epos2Exception.ERR_PARAM, error)
        printer.disconnect()
        stand.close()
    }
}
