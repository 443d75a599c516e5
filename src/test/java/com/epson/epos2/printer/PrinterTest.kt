/*
 * Exercises Printer's public calls against a printer that PrinterStandIn serves over TCP on
 * localhost. Each test gets a fresh stand and a fresh Printer. The @Before method starts stand,
 * publishes its port in epos2.port and connects, and the @After method disconnects and closes
 * stand. Listeners turn asynchronous results into strings on one shared queue, which next() reads
 * in arrival order. code() reduces a thrown Epos2Exception to its errorStatus, and sent() renders
 * the bytes stand received as hex so they can be compared with expected commands.
 */
package com.epson.epos2.printer

import com.epson.epos2.Epos2CallbackCode
import com.epson.epos2.Epos2Exception
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn

/** Printer.java's public calls through the libepos2 stand-in and the printer stand-in. */
@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    /**
     * Port 0 here; the port actually used is the one start() returns.
     */
    private val stand = PrinterStandIn("127.0.0.1", 0, PrinterStandIn.State.ONLINE)
    /**
     * Shared by every listener a test registers; the assertions rely on the order in which events
     * arrive.
     */
    private val events = LinkedBlockingQueue<String>()
    private lateinit var printer: Printer

    @Before fun connect() {
        System.setProperty("epos2.port", stand.start().toString())
        printer = Printer(Printer.TM_T20, Printer.MODEL_ANK, RuntimeEnvironment.getApplication())
        // Each sendData result arrives here as "receive code paper job", which is the string that
        // print() returns.
        printer.setReceiveEventListener { _, code, status, job -> events.add("receive $code ${status.paper} $job") }
        printer.connect("TCP:127.0.0.1", Printer.PARAM_DEFAULT)
    }

    @After fun close() {
        // Wrapped in code() because some tests have already disconnected, and the exception must
        // not hide the test's own outcome.
        code { printer.disconnect() }
        stand.close()
    }

    /**
     * Returns null after 10 s without an event, so a missing callback fails the next assertEquals
     * instead of hanging the test.
     */
    private fun next() = events.poll(10, TimeUnit.SECONDS)

    /**
     * Returns 0 when call completes and the exception's errorStatus otherwise; for example, a
     * refused parameter yields ERR_PARAM.
     */
    private fun code(call: () -> Unit) = try { call(); 0 } catch (e: Epos2Exception) { e.errorStatus }

    /**
     * Checks done every 20 ms for at most 5 s and returns either way, so the caller still has to
     * assert the outcome afterwards.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /**
     * Everything stand has received since the connection was made, two lowercase hex digits per
     * byte; for example, bytes 0x10 and 0x14 give "1014".
     */
    private fun sent() = stand.received().joinToString("") { "%02x".format(it) }

    /**
     * Buffers the text, sends it, and waits for the receive event that the send produces.
     */
    private fun print(text: String): String {
        printer.addText(text)
        printer.sendData(Printer.PARAM_DEFAULT)
        return next()
    }

    @Test fun requestPrintJobStatusReportsTheJob() {
        // The job id is whatever follows code 0 and paper 0 in the event.
        val job = print("Bon 1\n").removePrefix("receive 0 0 ")
        printer.requestPrintJobStatus(job)
        assertEquals("receive 0 0 $job", next())
        // A well-formed but unknown id is answered through the listener, while an id that contains
        // a space is refused synchronously with ERR_PARAM.
        printer.requestPrintJobStatus("job-9")
        assertEquals("receive ${Epos2CallbackCode.CODE_ERR_JOB_NOT_FOUND} 0 job-9", next())
        assertEquals(Epos2Exception.ERR_PARAM, code { printer.requestPrintJobStatus("job 9") })
    }

    @Test fun forcedCommandsReachThePrinterPastTheBuffer() {
        // The text stays buffered; only the forced bytes reach stand, so lines() stays empty.
        printer.addText("Venter\n")
        printer.forceCommand(byteArrayOf(0x10, 0x14, 1, 0, 1), Printer.PARAM_DEFAULT)
        printer.forceStopSound(Printer.PARAM_DEFAULT)
        // The forced bytes may arrive after the calls return, so the test waits for the expected
        // tail before asserting.
        await { sent().endsWith("10140100011014030000000000") }
        assertTrue(sent(), sent().endsWith("10140100011014030000000000"))
        assertEquals(listOf<String>(), stand.lines())
        // An empty command is refused with ERR_PARAM.
        assertEquals(Epos2Exception.ERR_PARAM, code { printer.forceCommand(byteArrayOf(), 1000) })
    }

    @Test fun linesAndLayoutGoInTheBufferThatSendDataPrints() {
        printer.addLayout(Printer.LAYOUT_RECEIPT_BM, 580, Printer.PARAM_DEFAULT, 0, 0, 0, 0)
        val id = IntArray(1)
        // The new line's id is written into id[0], and addVLineEnd needs it.
        printer.addVLineBegin(100, Printer.LINE_THIN, id)
        printer.addText("Linje\n")
        printer.addHLine(0, 500, Printer.LINE_THICK)
        printer.addVLineEnd(id[0])
        // Before sendData, stand has received only these bytes; the layout, text and lines are
        // still buffered.
        assertEquals("100401", sent())
        // Empty text still sends the whole buffer, and the result code must be 0.
        assertTrue(print("").startsWith("receive 0 "))
        // The pieces must appear as one contiguous run, in the order the calls were buffered.
        assertTrue(sent().contains("1c284c0f0021" + "333b303b303b303b303b3538303b" + "4c696e6a650a" +
            "1d28510c0030" + "00001e00f4011e00010300" + "1d28510c0030" + "6400000064001e00010100"))
        // Ending the same id a second time fails, so an id can be ended only once.
        assertEquals(Epos2Exception.ERR_PARAM, code { printer.addVLineEnd(id[0]) })
    }

    @Test fun listenersReportStatusChangesAndALostConnection() {
        printer.setStatusChangeEventListener { _, event -> events.add("status $event") }
        printer.setConnectionEventListener { _, event -> events.add("connection $event") }
        // Set before startMonitor.
        printer.interval = 1000
        printer.startMonitor()
        stand.setState(PrinterStandIn.State.COVER_OPEN)
        // Each state change yields two events in a fixed order: moving to COVER_OPEN gives OFFLINE
        // then COVER_OPEN, and the next change gives COVER_CLOSE then PAPER_EMPTY.
        assertEquals(listOf("status ${Printer.EVENT_OFFLINE}", "status ${Printer.EVENT_COVER_OPEN}"), listOf(next(), next()))
        stand.setState(PrinterStandIn.State.PAPER_EMPTY)
        assertEquals(listOf("status ${Printer.EVENT_COVER_CLOSE}", "status ${Printer.EVENT_PAPER_EMPTY}"), listOf(next(), next()))
        stand.setState(PrinterStandIn.State.ONLINE)
        assertEquals(listOf("status ${Printer.EVENT_ONLINE}", "status ${Printer.EVENT_PAPER_OK}"), listOf(next(), next()))
        // A second startMonitor while the monitor is running fails with ERR_ILLEGAL.
        assertEquals(Epos2Exception.ERR_ILLEGAL, code { printer.startMonitor() })
        // Closing stand under a connected Printer is reported through the connection listener.
        stand.close()
        assertEquals("connection ${Printer.EVENT_DISCONNECT}", next())
    }

    @Test fun withoutBufferingEachCommandGoesOutAtOnce() {
        // With buffering off, addText reaches the printer without sendData; lines() holds the text
        // without its newline.
        printer.setBufferingEnabled(Printer.FALSE)
        printer.addText("Straks\n")
        await { stand.lines().isNotEmpty() }
        assertEquals(listOf("Straks"), stand.lines())
        // A value of 7 is refused with ERR_PARAM.
        assertEquals(Epos2Exception.ERR_PARAM, code { printer.setBufferingEnabled(7) })
    }

    @Test fun adminAndLocationAreThePrinters() {
        // These values are set after connect, yet admin and location return them.
        stand.epson().set("Setting/NwDevInfo/Admin", "Mette")
        stand.epson().set("Setting/NwDevInfo/Location", "Køkken")
        assertEquals(listOf("Mette", "Køkken"), listOf(printer.admin, printer.location))
        printer.disconnect()
        // Once disconnected, location reads null.
        assertNull(printer.location)
    }

    @Test fun maintenanceCountersCountWhatWasPrinted() {
        val counter = object : MaintenanceCounterListener {
            override fun onGetMaintenanceCounter(code: Int, type: Int, value: Int) { events.add("get $code $type $value") }
            override fun onResetMaintenanceCounter(code: Int, type: Int) { events.add("reset $code $type") }
        }
        // The cut is buffered and goes out with the text in the same sendData.
        printer.addCut(Printer.CUT_FEED)
        print("A\nB\n")
        printer.getMaintenanceCounter(5000, Printer.MAINTENANCE_COUNTER_PAPERFEED, counter)
        // The event reads code, type, value: two printed lines give a paper-feed count of 2, and
        // one cut gives an autocutter count of 1.
        assertEquals("get 0 0 2", next())
        printer.getMaintenanceCounter(5000, Printer.MAINTENANCE_COUNTER_AUTOCUTTER, counter)
        assertEquals("get 0 1 1", next())
        printer.resetMaintenanceCounter(5000, Printer.MAINTENANCE_COUNTER_AUTOCUTTER, counter)
        assertEquals("reset 0 1", next())
        // Even a timeout of -2 gets an answer, and the counter just reset reads 0.
        printer.getMaintenanceCounter(-2, Printer.MAINTENANCE_COUNTER_AUTOCUTTER, counter)
        assertEquals("get 0 1 0", next())
        // MAINTENANCE_COUNTER_OTHER throws with errorStatus 1.
        assertEquals(1, code { printer.getMaintenanceCounter(5000, Printer.MAINTENANCE_COUNTER_OTHER, counter) })
    }

    @Test fun printerSettingsAreReadAndChanged() {
        val setting = object : PrinterSettingListener {
            override fun onGetPrinterSetting(code: Int, type: Int, value: Int) { events.add("get $code $type $value") }
            override fun onSetPrinterSetting(code: Int) { events.add("set $code") }
        }
        printer.getPrinterSetting(5000, Printer.SETTING_PAPERWIDTH, setting)
        // Paper width starts as SETTING_PAPERWIDTH_80_0.
        assertEquals("get 0 0 ${Printer.SETTING_PAPERWIDTH_80_0}", next())
        // Three settings written in one call are answered by a single set event.
        printer.setPrinterSetting(5000, mapOf(Printer.SETTING_PAPERWIDTH to Printer.SETTING_PAPERWIDTH_58_0,
            Printer.SETTING_PRINTDENSITY to Printer.SETTING_PRINTDENSITY_90, Printer.SETTING_PRINTSPEED to 5), setting)
        assertEquals("set 0", next())
        printer.getPrinterSetting(5000, Printer.SETTING_PRINTDENSITY, setting)
        assertEquals("get 0 1 ${Printer.SETTING_PRINTDENSITY_90}", next())
        // Speed 40 fails through the callback with CODE_ERR_FAILURE, not through an exception.
        printer.setPrinterSetting(5000, mapOf(Printer.SETTING_PRINTSPEED to 40), setting)
        assertEquals("set ${Epos2CallbackCode.CODE_ERR_FAILURE}", next())
        // SETTING_OTHER throws with errorStatus 1.
        assertEquals(1, code { printer.getPrinterSetting(5000, Printer.SETTING_OTHER, setting) })
    }

    @Test fun printerInformationCarriesSerialAndThermalHead() {
        // The broken-dot count set here must appear verbatim in the returned JSON.
        stand.epson().set("Maintenance/ThermalHead/NumberOfBrokenDot", "2")
        printer.getPrinterInformation(5000) { code, json -> events.add("info $code $json") }
        assertEquals("info 0 {\"PrinterSpec\":{\"Product\":{\"SerialNo\":\"X5E0000001\"}},\"Maintenance\":" +
            "{\"ThermalHead\":{\"NumberOfWarningDot\":\"0\",\"PositionOfWarningDot\":\"\",\"NumberOfBrokenDot\":" +
            "\"2\",\"PositionOfBrokenDot\":\"\"}}}", next())
        // A null listener throws with errorStatus 1.
        assertEquals(1, code { printer.getPrinterInformation(5000, null) })
    }

    @Test fun verifyPasswordChecksItWithThePrinter() {
        printer.setVerifyPasswordListener { _, code -> events.add("verify $code") }
        // "epson" is the password that stand accepts here, so the result code is 0.
        printer.verifyPassword(5000, "epson")
        assertEquals("verify 0", next())
        printer.verifyPassword(5000, "forkert")
        assertEquals("verify ${Epos2CallbackCode.CODE_ERR_INVALID_PASSWORD}", next())
        // With password authentication disabled, even the accepted password yields
        // CODE_NO_PASSWORD.
        stand.epson().set("Setting/NwDevInfo/PasswordAuth", "Disable")
        printer.verifyPassword(5000, "epson")
        assertEquals("verify ${Epos2CallbackCode.CODE_NO_PASSWORD}", next())
        // The cast selects the String overload, and null is refused with ERR_PARAM.
        assertEquals(Epos2Exception.ERR_PARAM, code { printer.verifyPassword(5000, null as String?) })
    }

    @Test fun printerSettingsExAreJsonAndNeedThePassword() {
        printer.setGetPrinterSettingExListener { _, keys, json -> events.add("get $keys $json") }
        printer.setSetPrinterSettingExListener { _, code -> events.add("set $code") }
        val density = "{\"Setting\":{\"Print\":{\"Density\":\"2\"}}}"
        // Without a password the write fails as CODE_ERR_INVALID_PASSWORD; the overload that takes
        // the password succeeds.
        printer.setPrinterSettingEx(1, density)
        assertEquals("set ${Epos2CallbackCode.CODE_ERR_INVALID_PASSWORD}", next())
        printer.setPrinterSettingEx(1, density, "epson")
        assertEquals("set 0", next())
        // The event starts with the keys value 1, and the JSON must hold the density just written.
        printer.getPrinterSettingEx(1)
        val settings = next()
        assertTrue(settings, settings.startsWith("get 1 {") && settings.contains("\"Density\":\"2\""))
        // A null JSON string throws with errorStatus 1.
        assertEquals(1, code { printer.setPrinterSettingEx(1, null) })
    }

    @Test fun networkStatusIsThePrintersNetwork() {
        val wired = printer.getNetworkStatus(5000)
        // A fresh connection reports TRUE, no Wi-Fi signal and an empty SSID.
        assertEquals(listOf(Printer.TRUE, Printer.WIFI_SIGNAL_NO, ""), listOf(wired.connection, wired.wifiSignalStatus, wired.ssid))
        // Once an SSID is set, the signal reads good.
        stand.epson().set("Setting/WifiCfg/Ssid", "Kassen")
        val wifi = printer.getNetworkStatus(5000)
        assertEquals(listOf(Printer.WIFI_SIGNAL_GOOD, "Kassen"), listOf(wifi.wifiSignalStatus, wifi.ssid))
        printer.disconnect()
        // When disconnected, the call returns null instead of throwing.
        assertNull(printer.getNetworkStatus(5000))
    }

    @Test fun firmwareInformationIsThePrintersAndVerifyNeedsADownload() {
        val info = arrayOfNulls<FirmwareInfo>(1)
        val listener = object : FirmwareUpdateListener {
            override fun onReceiveFirmwareInformation(firmware: FirmwareInfo) { info[0] = firmware }
            override fun onDownloadFirmwareList(code: Int, list: Array<FirmwareInfo>?) { }
            override fun onUpdateFirmware(code: Int, size: Int) { }
            override fun onFirmwareUpdateProgress(task: String, progress: Float) { }
            override fun onUpdateVerify(code: Int) { }
        }
        // The assertion reads info[0] straight after this call, so the callback has run by the
        // time the call returns.
        printer.getPrinterFirmwareInfo(15000, listener)
        assertEquals(listOf("TM-T20III", "1.00 ESC/POS"), listOf(info[0]!!.model, info[0]!!.version))
        // Called again with a timeout of 1000, it throws errorStatus 1.
        assertEquals(1, code { printer.getPrinterFirmwareInfo(1000, listener) })
        // Nothing was downloaded, and verifyUpdate throws with errorStatus 1.
        assertEquals(1, code { printer.verifyUpdate(info[0], listener) })
    }
}
