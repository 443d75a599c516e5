package dk.galvefen.admin

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.printer.PrinterStandIn

/** EpsonPrint's jobs through the registered module, the libepos2 stand-in and the printer stand-in. */
@RunWith(RobolectricTestRunner::class)
class EpsonPrintTest {
    /**
     * Port 0 lets start() pick a free port, which it returns.
     */
    private val printer = PrinterStandIn("127.0.0.1", 0, PrinterStandIn.State.ONLINE)
    /**
     * Already a quoted JSON string, so it is spliced into argument arrays as is.
     */
    private val target = "\"TCP:127.0.0.1\""

    @Before fun start() { System.setProperty("epos2.port", printer.start().toString()) }

    @After fun stop() = printer.close()

    private fun call(line: String) = AppStart.reactContext(AppStart.launch()).jsConsole!!.call(line)

    /** The stand-in printed these lines (trimmed) in this order, others between them allowed. */
    private fun assertPrinted(vararg expected: String) {
        // Trimmed so that padding at either end is ignored, while spacing inside a line must still
        // match exactly.
        val lines = printer.lines().map(String::trim)
        var found = 0
        // In-order matching takes each expected line at its first occurrence after the previous
        // match. For example, expecting A then C in lines A, B, C ends with found = 2, which
        // passes.
        for (line in lines) if (found < expected.size && line == expected[found]) found++
        assertTrue("${expected.getOrNull(found)} missing from $lines", found == expected.size)
    }

    @Test fun testPrintPrintsTheTestPage() {
        assertEquals("resolve EpsonPrint.testPrint true",
            call("EpsonPrint.testPrint [$target, \"58mm\", \"TM-T20\"]"))
        // The 58mm test page uses a rule of 32 dashes. Unlike assertPrinted, the comparison below
        // is exact, so no extra lines are allowed.
        val rule = "-".repeat(32)
        assertEquals(listOf("GalveFen", rule, "Epson Printer Test", "Forbindelsen virker!",
            "AEOEAA / aeoeaa", "ÆØÅ / æøå", rule, "Powered by GalveFen", "--- cut ---"), printer.lines())
    }

    @Test fun printOrderPrintsTheKitchenTicket() {
        val order = """{"id":"a1b2c3d4","order_number":"#1042","order_type":"pickup",
            "payment_status":"paid","payment_method":"mobilepay","pickup_time":"12:30:00",
            "total":189.0,"service_fee":4.0,"packaging_fee":3.0,"items":[{"quantity":2,
            "product_name":"Fiskefrikadeller","product_sku":"F12","category_name":"Fisk",
            "line_total":118.0,"options":[{"option_name":"Ekstra remoulade","price":5.0},
            {"option_name":"Uden løg"}]}]}""".replace("\n", "")
        assertEquals("resolve EpsonPrint.printOrder true", call("EpsonPrint.printOrder [$target, $order, " +
            "{\"paperSize\":\"80mm\",\"showPrices\":true}]"))
        // Options with a price print as "+" lines, and the unpriced one prints upper-cased between
        // asterisks. TOTAL 185.00 is total 189.0 minus service_fee 4.0. The reference WP-A1B2C3 is
        // the first six characters of the id a1b2c3d4, upper-cased. "Pose" padded to "Ja" is 4 +
        // 42 + 2 = 48 columns.
        assertPrinted("AFHENTNING", "#1042", "AFHENTES KL.", "12:30", "--- 2 varer ---", "FISK (2)",
            "2x F12 · FISKEFRIKADELLER", "118.00 kr.", "+ Ekstra remoulade", "*** UDEN LØG ***",
            "Pose" + " ".repeat(42) + "Ja", "BETALT ONLINE", "TOTAL         185.00 kr.",
            "Ref: WP-A1B2C3", "KOKKEN - IKKE TIL KUNDE", "--- cut ---")
    }

    @Test fun printCustomerReceiptPrintsTheReceipt() {
        val order = """{"id":"ff00aa11","order_number":"77","order_type":"delivery",
            "payment_status":"pending","payment_method":"cash","subtotal":240.0,"delivery_fee":25.0,
            "total":265.0,"items":[{"quantity":2,"product_name":"Stjerneskud","unit_price":120.0,
            "line_total":240.0,"options":[{"option_name":"- rejer","price":-10}]}]}""".replace("\n", "")
        assertEquals("resolve EpsonPrint.printCustomerReceipt true", call("EpsonPrint.printCustomerReceipt " +
            "[$target, $order, {\"name\":\"Fiskehuset\",\"cvr_number\":\"12345678\"}, {\"paperSize\":\"58mm\"}]"))
        // On 58mm, "2x Stjerneskud" plus 8 spaces plus "240.00 kr." fills 32 columns. The VAT
        // 53.00 is the 25% share included in 265, since 265 × 25 / 125 = 53. The option named "-
        // rejer" prints with a "- " prefix. Cash on delivery prints "Kontant ved levering".
        assertPrinted("FISKEHUSET", "CVR: 12345678", "LEVERING", "#77", "2x Stjerneskud        240.00 kr.",
            "a 120.00 kr.", "- - rejer", "Leveringsgebyr         25.00 kr.", "TOTAL 265.00 kr.",
            "Heraf moms (25%)       53.00 kr.", "Kontant ved levering", "+13 kr. optjent paa denne ordre",
            "Tak for din bestilling!", "--- cut ---")
    }

    @Test fun printDayClosingPrintsTheReport() {
        val report = """{"paperSize":"80mm","companyName":"Fiskehuset","dateLabel":"17. maj 2024",
            "lines":[{"time":"18:10","orderNumber":"1043","paymentShort":"Kort","total":89.5,
            "refunded":true}],"orderCount":1,"grossInclVat":89.5,"refunds":{"count":1,"amount":89.5},
            "netPayout":0.0}""".replace("\n", "")
        assertEquals("resolve EpsonPrint.printDayClosing true",
            call("EpsonPrint.printDayClosing [$target, $report, {}]"))
        // Each padded line fills 48 columns; for example, "Antal ordrer" is 12 characters, plus 35
        // spaces, plus "1". A refunded order gets "(ret.)", refunds print negative, and NETTO
        // shows netPayout.
        assertPrinted("DAGSAFSLUTNING", "Fiskehuset", "17. maj 2024", "ORDRER",
            "18:10 #1043 Kort (ret.)" + " ".repeat(16) + "89.50 kr.", "Antal ordrer" + " ".repeat(35) + "1",
            "OMSAETNING I ALT" + " ".repeat(23) + "89.50 kr.", "Refunderinger (1)" + " ".repeat(21) + "-89.50 kr.",
            "NETTO           0.00 kr.", "Dagsafslutning til regnskab", "--- cut ---")
    }

    @Test(timeout = 30_000) fun aReceiptFieldOfAnotherTypeRejectsThePrint() {
        // order_number is a JSON number here rather than a string.
        val order = """{"id":"a1b2c3d4","order_number":1042,"order_type":"pickup","items":[]}"""
        // Only the message prefix is checked, because the text after it carries the underlying
        // error. The timeout stops a hung send from blocking the run.
        assertTrue(call("EpsonPrint.printOrder [$target, $order, {}]").startsWith("reject EpsonPrint.printOrder " +
            "{\"code\":\"EPSON_SEND\",\"message\":\"Kunne ikke sende til printer: "))
        assertEquals(listOf<String>(), printer.lines())
    }

    @Test fun probeReadsTheStatusOrTellsWhyItCouldNotConnect() {
        // ms is matched as any digits because the elapsed time varies.
        assertTrue(call("EpsonPrint.probe [$target, \"TM-m30\"]").matches(Regex("resolve EpsonPrint.probe " +
            "\\{\"target\":\"TCP:127.0.0.1\",\"modelConst\":\"TM_M30\",\"connected\":true,\"ms\":\\d+,\"status\":" +
            "\\{\"connection\":1,\"online\":1,\"coverOpen\":0,\"paper\":0,\"errorStatus\":0}}")))
        // Closing the printer makes the next probe fail at the connect stage. A null model is
        // passed through as a null String.
        printer.close()
        assertTrue(call("EpsonPrint.probe [$target, null]").contains("\"connected\":false,\"stage\":\"connect\"," +
            "\"errorStatus\":2,\"errorName\":\"ERR_CONNECT\",\"error\":\"Kunne ikke forbinde til printeren. " +
            "Tjek at den er tændt og på samme netværk.\""))
    }

    @Test fun printingWithoutAPrinterFailsAfterThreeAttempts() {
        // Nothing but a socket that accepts each connection, counts it and closes it at once.
        val notAPrinter = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val attempts = AtomicInteger()
        // A daemon thread, so its endless accept loop does not keep the JVM alive.
        thread(isDaemon = true) { while (true) notAPrinter.accept().use { attempts.incrementAndGet() } }
        // Points epos2.port at this socket in place of the port start() set.
        System.setProperty("epos2.port", notAPrinter.localPort.toString())
        assertEquals("reject EpsonPrint.testPrint {\"code\":\"EPSON_CONNECT\",\"message\":\"Kunne ikke " +
            "forbinde til printeren. Tjek at den er tændt og på samme netværk.\"}",
            call("EpsonPrint.testPrint [$target, \"80mm\", \"TM-T20\"]"))
        // Three accepted connections mean three connect attempts before EPSON_CONNECT is returned.
        assertEquals(3, attempts.get())
    }

    @Test fun printerErrorsComeBackAsEpsonPrint() {
        // The state is set before printing, so the job is refused and nothing reaches lines().
        printer.setState(PrinterStandIn.State.COVER_OPEN)
        assertEquals("reject EpsonPrint.testPrint {\"code\":\"EPSON_PRINT\",\"message\":\"Printerens låg er åbent.\"}",
            call("EpsonPrint.testPrint [$target, \"80mm\", \"TM-T20\"]"))
        printer.setState(PrinterStandIn.State.PAPER_EMPTY)
        // Even an empty report and empty options reach the status check and get the paper error.
        assertEquals("reject EpsonPrint.printDayClosing {\"code\":\"EPSON_PRINT\",\"message\":" +
            "\"Printeren er løbet tør for papir.\"}", call("EpsonPrint.printDayClosing [$target, {}, {}]"))
        assertEquals(listOf<String>(), printer.lines())
    }
}
