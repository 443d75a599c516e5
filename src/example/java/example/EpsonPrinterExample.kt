package example

import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.FirmwareInfo
import com.epson.epos2.printer.FirmwareUpdateListener
import com.epson.epos2.printer.MaintenanceCounterListener
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterSettingListener
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn

/**
 * The README's Epson example: Printer.java's calls under Robolectric, through the
 * libepos2 stand-in, on a printer stand-in on 127.0.0.1. Each call runs on two inputs and once
 * with an error that the code checks for. The firmware list and update ask Epson's fixed server,
 * so they run only inside .ci/netns (NETNS_PRINTER set), where they report it out of reach.
 */
object EpsonPrinterExample {
    /**
     * JvmStatic makes main a static method that a plain JVM launcher can call.
     */
    @JvmStatic
    fun main(args: Array<String>) = runOnPhone(Phone::class.java)

    /**
     * The Robolectric runner supplies the Android application that the Printer constructor takes
     * as its context.
     */
    @RunWith(RobolectricTestRunner::class)
    class Phone {
        // One first-in, first-out queue is shared by all listeners, so an unread event is returned
        // by a later next() in place of that call's own event.
        private val events = LinkedBlockingQueue<String>()

        // Waits at most 10 seconds; a timeout returns "(nothing)" instead of failing, so the run
        // goes on and the gap shows in the output.
        private fun next(): String = events.poll(10, TimeUnit.SECONDS) ?: "(nothing)"

        private fun show(call: String, outcome: Any?) = println("$call: $outcome")

        // Returns "no error" when block completes; only Epos2Exception is caught and shown with
        // its errorStatus, so any other exception fails the test.
        private fun error(call: String, block: () -> Unit) = show(call, try {
            block(); "no error"
        } catch (e: Epos2Exception) { "Epos2Exception ${e.errorStatus}" })

        @Test
        fun run() {
            // Port 0 lets the stand pick a free port, which start() returns.
            val stand = PrinterStandIn("127.0.0.1", 0, PrinterStandIn.State.ONLINE)
            // Set before the Printer is created and connected, so that the connection goes to the
            // port the stand actually picked.
            System.setProperty("epos2.port", stand.start().toString())
            stand.onPrinted { println("| $it") }
            val context = RuntimeEnvironment.getApplication()
            val printer = Printer(Printer.TM_T20, Printer.MODEL_ANK, context)
            // The text ends with the job ID after its last space, which the sendData step cuts
            // back out.
            printer.setReceiveEventListener { _, code, status, job -> events.add("code $code, paper ${status.paper}, job $job") }
            printer.setStatusChangeEventListener { _, event -> events.add("status event $event") }
            printer.setConnectionEventListener { _, event -> events.add("connection event $event") }
            // The listeners are registered before connect, so events raised from the connection on
            // reach the queue.
            printer.connect("TCP:127.0.0.1", Printer.PARAM_DEFAULT)

            // A job with lines and a layout; its status; an unknown job; a bad job ID.
            printer.addLayout(Printer.LAYOUT_RECEIPT, 800, Printer.PARAM_DEFAULT, 0, 0, 0, 0)
            // One-element array used as an out parameter: addVLineBegin writes the new line's ID
            // into line[0], and addVLineEnd needs that same ID.
            val line = IntArray(1)
            printer.addVLineBegin(10, Printer.LINE_THIN, line)
            printer.addText("Bord 7\n")
            printer.addHLine(0, 570, Printer.LINE_MEDIUM_DOUBLE)
            printer.addVLineEnd(line[0])
            printer.sendData(Printer.PARAM_DEFAULT)
            // substringAfterLast(' ') keeps the text after the last space, so "code 0, paper 0,
            // job 12" gives job "12".
            val job = next().also { show("sendData", it) }.substringAfterLast(' ')
            // Empties the buffer once the job has been sent, so the commands added later start
            // without it.
            printer.clearCommandBuffer()
            // First the ID the printer returned, then one it never issued; each answers through
            // the receive listener.
            for (id in listOf(job, "job-9")) {
                printer.requestPrintJobStatus(id)
                show("requestPrintJobStatus($id)", next())
            }
            // This ID contains a space, and the call is expected to throw rather than raise an
            // event, so it goes through error().
            error("requestPrintJobStatus(\"job 9\")") { printer.requestPrintJobStatus("job 9") }
            // line[0] was already ended above, so ending it again is the error case.
            error("addVLineEnd(${line[0]}) again") { printer.addVLineEnd(line[0]) }

            // A drawer pulse and the buzzer stop, at once; an empty command.
            printer.forceCommand(byteArrayOf(0x10, 0x14, 1, 0, 1), Printer.PARAM_DEFAULT)
            // Neither forced call waits for a reply, so nothing is read from the queue here.
            printer.forceStopSound(Printer.PARAM_DEFAULT)
            // The 200 ms pause gives the stand time to receive the forced bytes before received()
            // is read.
            Thread.sleep(200)
            // Each byte is shown as two lowercase hex digits, and the bytes are joined by spaces.
            show("received by the printer, last bytes", stand.received().takeLast(13).joinToString(" ") { "%02x".format(it) })
            // An empty byte array with a 1000 ms timeout.
            error("forceCommand([])") { printer.forceCommand(byteArrayOf(), 1000) }

            // Without buffering each command goes out at once.
            printer.setBufferingEnabled(Printer.FALSE)
            // With buffering off, this text goes to the printer without a sendData call.
            printer.addText("Straks\n")
            // The pause lets the stand print the line before buffering is turned back on.
            Thread.sleep(200)
            // Buffering is restored so that the calls after this work as before.
            printer.setBufferingEnabled(Printer.TRUE)
            // 7 is neither Printer.TRUE nor Printer.FALSE.
            error("setBufferingEnabled(7)") { printer.setBufferingEnabled(7) }

            // The printer's admin and location.
            stand.epson().set("Setting/NwDevInfo/Admin", "Mette")
            // Only the location changes between passes, so the admin shown stays the same.
            for (place in listOf("Køkken", "Bar")) {
                stand.epson().set("Setting/NwDevInfo/Location", place)
                show("getAdmin, getLocation", "${printer.admin}, ${printer.location}")
            }

            // Counters of lines fed and cuts; a reset; an unknown counter.
            val counter = object : MaintenanceCounterListener {
                override fun onGetMaintenanceCounter(code: Int, type: Int, value: Int) { events.add("code $code, counter $type = $value") }
                override fun onResetMaintenanceCounter(code: Int, type: Int) { events.add("code $code, counter $type reset") }
            }
            // Each counter type raises one event, read right after its call.
            for (type in listOf(Printer.MAINTENANCE_COUNTER_PAPERFEED, Printer.MAINTENANCE_COUNTER_AUTOCUTTER)) {
                printer.getMaintenanceCounter(Printer.PARAM_DEFAULT, type, counter)
                show("getMaintenanceCounter($type)", next())
            }
            printer.resetMaintenanceCounter(Printer.PARAM_DEFAULT, Printer.MAINTENANCE_COUNTER_PAPERFEED, counter)
            // Reads the single reset event.
            show("resetMaintenanceCounter(0)", next())
            // Type 2 is neither of the two counters read above.
            error("getMaintenanceCounter(2)") { printer.getMaintenanceCounter(5000, 2, counter) }

            // Paper width and density, read and changed; a speed the printer refuses; SETTING_OTHER.
            val setting = object : PrinterSettingListener {
                override fun onGetPrinterSetting(code: Int, type: Int, value: Int) { events.add("code $code, setting $type = $value") }
                override fun onSetPrinterSetting(code: Int) { events.add("code $code") }
            }
            // Each setting type raises one event, read right after its call.
            for (type in listOf(Printer.SETTING_PAPERWIDTH, Printer.SETTING_PRINTDENSITY)) {
                printer.getPrinterSetting(Printer.PARAM_DEFAULT, type, setting)
                show("getPrinterSetting($type)", next())
            }
            // Both settings go in one map, so one call raises one result event.
            printer.setPrinterSetting(Printer.PARAM_DEFAULT, mapOf(Printer.SETTING_PAPERWIDTH to Printer.SETTING_PAPERWIDTH_58_0,
                Printer.SETTING_PRINTDENSITY to Printer.SETTING_PRINTDENSITY_110), setting)
            show("setPrinterSetting(58 mm, 110 %)", next())
            // A refused value comes back as a result code on the listener, not as an exception.
            printer.setPrinterSetting(Printer.PARAM_DEFAULT, mapOf(Printer.SETTING_PRINTSPEED to 40), setting)
            show("setPrinterSetting(speed 40)", next())
            error("getPrinterSetting(SETTING_OTHER)") { printer.getPrinterSetting(5000, Printer.SETTING_OTHER, setting) }

            // Printer information, before and after dots break; no listener.
            for (broken in listOf("0", "3")) {
                // Broken dots are set to 0 and then 3 before each read, so the two JSON answers
                // can be compared.
                stand.epson().set("Maintenance/ThermalHead/NumberOfBrokenDot", broken)
                printer.getPrinterInformation(5000) { code, json -> events.add("code $code, $json") }
                show("getPrinterInformation", next())
            }
            error("getPrinterInformation(null)") { printer.getPrinterInformation(5000, null) }

            // The right and a wrong password; none.
            printer.setVerifyPasswordListener { _, code -> events.add("code $code") }
            // Each attempt raises one event with a result code.
            for (password in listOf("epson", "forkert")) {
                printer.verifyPassword(5000, password)
                show("verifyPassword($password)", next())
            }
            // The cast picks the String overload for the null argument.
            error("verifyPassword(null)") { printer.verifyPassword(5000, null as String?) }

            // JSON settings without and with the password, then read back; no JSON.
            printer.setSetPrinterSettingExListener { _, code -> events.add("code $code") }
            // Only the JSON text of the answer is queued.
            printer.setGetPrinterSettingExListener { _, _, json -> events.add(json) }
            val density = """{"Setting":{"Print":{"Density":"3"}}}"""
            // The same JSON is sent twice, first without and then with the password, so the two
            // result codes can be compared.
            printer.setPrinterSettingEx(0, density)
            show("setPrinterSettingEx without password", next())
            printer.setPrinterSettingEx(0, density, "epson")
            show("setPrinterSettingEx with password", next())
            printer.getPrinterSettingEx(0)
            show("getPrinterSettingEx", next())
            error("setPrinterSettingEx(null)") { printer.setPrinterSettingEx(0, null) }

            // The network, wired and then on Wi-Fi.
            for (ssid in listOf("", "Kassen")) {
                stand.epson().set("Setting/WifiCfg/Ssid", ssid)
                // getNetworkStatus returns its result directly, so nothing is read from the queue.
                val network = printer.getNetworkStatus(5000)
                show("getNetworkStatus", "connection ${network.connection}, signal ${network.wifiSignalStatus}, ssid '${network.ssid}'")
            }

            // The printer's firmware; a timeout out of range; verify before any download.
            var firmware: FirmwareInfo? = null
            // Firmware information goes into the local firmware variable rather than the queue;
            // the other callbacks queue one line each.
            val update = object : FirmwareUpdateListener {
                override fun onReceiveFirmwareInformation(info: FirmwareInfo) { firmware = info }
                override fun onDownloadFirmwareList(code: Int, list: Array<FirmwareInfo>?) { events.add("code $code, list $list") }
                override fun onUpdateFirmware(code: Int, size: Int) { events.add("code $code, size $size") }
                override fun onFirmwareUpdateProgress(task: String, progress: Float) { events.add("$task $progress") }
                override fun onUpdateVerify(code: Int) { events.add("code $code") }
            }
            printer.getPrinterFirmwareInfo(Printer.PARAM_DEFAULT, update)
            // firmware is read right after the call returns, so it prints "null null" if the
            // callback has not run yet.
            show("getPrinterFirmwareInfo", "${firmware?.model} ${firmware?.version}")
            error("getPrinterFirmwareInfo(1000)") { printer.getPrinterFirmwareInfo(1000, update) }
            // firmware may still be null here.
            error("verifyUpdate before a download") { printer.verifyUpdate(firmware, update) }
            // NETNS_PRINTER is only checked for being set; its value is never read.
            if (System.getenv("NETNS_PRINTER") != null) {
                printer.downloadFirmwareList("TM-T20III", update)
                show("downloadFirmwareList", next())
                printer.updateFirmware(firmware, update, context)
                // Reads exactly three events in order; any further update events stay in the
                // queue.
                show("updateFirmware", listOf(next(), next(), next()))
            } else {
                println("downloadFirmwareList, updateFirmware: Epson's fixed server; run inside .ci/netns")
            }

            // Status changes while monitored, then the printer goes away.
            printer.interval = 1000
            printer.startMonitor()
            // Each state change is read as two events, and ONLINE comes last so the printer is
            // back online before the close.
            for (state in listOf(PrinterStandIn.State.COVER_OPEN, PrinterStandIn.State.ONLINE)) {
                stand.setState(state)
                show("$state", listOf(next(), next()))
            }
            // The monitor is already running from the call above.
            error("startMonitor again") { printer.startMonitor() }
            // Closing the stand ends the connection; the next event read is the one this raises.
            stand.close()
            show("printer gone", next())
            show("getLocation, getNetworkStatus without a connection", "${printer.location}, ${printer.getNetworkStatus(5000)}")
        }
    }
}
