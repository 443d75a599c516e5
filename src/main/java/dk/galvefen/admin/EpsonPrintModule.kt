/*
 * Builds Epson ePOS print jobs from maps sent by JavaScript: a kitchen ticket, a customer receipt,
 * a day-closing report and a test page. It can also probe one printer's status and search the
 * local network for printers. Each public print method reads its options and passes a builder
 * lambda to connectAndPrint, which opens a new thread that connects, runs the builder inside a
 * transaction, sends, waits for the printer's receive callback, tears down and settles the React
 * promise once on each path. The builders lay out text with cols, hr, fullLine and wrap at 32 or
 * 48 columns and switch styles with paired on/off calls, so the order of those calls decides which
 * text ends up bold or inverted. Discovery runs one or more timed passes under a multicast lock
 * and gathers printers by IP in a map that it shares with the SDK listener thread.
 */
package dk.galvefen.admin

import android.content.Context
import android.net.wifi.WifiManager
import com.epson.epos2.Epos2CallbackCode
import com.epson.epos2.Epos2Exception
import com.epson.epos2.discovery.Discovery
import com.epson.epos2.discovery.DiscoveryListener
import com.epson.epos2.discovery.FilterOption
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Modifier
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.floor

/**
 * Native bro til Epson ePOS SDK: udskrivning af køkkenbon, kundekvittering
 * og dagsafslutning samt søgning efter printere på netværket.
 */
class EpsonPrintModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "EpsonPrint"

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun str(m: ReadableMap, key: String): String? =
        if (m.hasKey(key) && !m.isNull(key)) m.getString(key) else null

    /**
     * A missing or null key reads as 0.0, so absent fees and totals count as zero and every "> 0"
     * check further down skips them.
     */
    private fun dbl(m: ReadableMap, key: String): Double =
        if (m.hasKey(key) && !m.isNull(key)) m.getDouble(key) else 0.0

    /**
     * Both an absent key and an explicit null read as false. printOrder adds its own hasKey check
     * where a missing flag must mean true.
     */
    private fun flag(m: ReadableMap, key: String): Boolean =
        m.hasKey(key) && !m.isNull(key) && m.getBoolean(key)

    /**
     * Returns null instead of throwing when the key is absent or null, so callers can chain with
     * ?: or ?.let.
     */
    private fun arr(m: ReadableMap, key: String): ReadableArray? =
        if (m.hasKey(key) && !m.isNull(key)) m.getArray(key) else null

    /**
     * Same null-on-missing rule as arr, used for the nested refunds map of the day report.
     */
    private fun map(m: ReadableMap, key: String): ReadableMap? =
        if (m.hasKey(key) && !m.isNull(key)) m.getMap(key) else null

    /**
     * Callers pass 1 as the default for quantities, so a line with no quantity still counts and
     * prints as one.
     */
    private fun intVal(m: ReadableMap, key: String, def: Int): Int =
        if (m.hasKey(key) && !m.isNull(key)) m.getInt(key) else def

    /**
     * Always two decimals plus " kr.". String.format without a locale uses the device default, so
     * 12.5 prints as "12.50 kr." or "12,50 kr." depending on that locale.
     */
    private fun money(n: Double): String = "%.2f kr.".format(n)

    /** Online-betalingsmetoder. */
    private val onlinePaymentMethods =
        setOf("mobilepay", "card", "apple_pay", "google_pay", "samsung_pay", "revolut_pay", "klarna")

    /**
     * Null is never online. The match is exact and case-sensitive, so "cash", an unknown value or
     * "Card" all count as not online.
     */
    private fun isOnlinePaymentMethod(method: String?): Boolean =
        method != null && method in onlinePaymentMethods

    /** ISO-tidspunkt (UTC) → "d. MMM yyyy HH:mm" i Copenhagen-tid. */
    private fun dkDateTime(iso: String?): String {
        // Null or empty input prints as an empty string, and callers guard with isNullOrEmpty
        // before they print the row at all.
        if (iso.isNullOrEmpty()) return ""
        return try {
            // Cutting at the first '.', '+' and 'Z' removes fractional seconds, a '+' offset and
            // the UTC marker. For example "…T12:30:45.123Z" keeps "…T12:30:45".
            val clean = iso.substringBefore('.').substringBefore('+').substringBefore('Z').trim()
            // The trimmed text is read as UTC because the parser's zone is set to UTC, whatever
            // the device zone is.
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale("da", "DK")).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // If parse returns null, the raw input string is printed unchanged.
            val date = parser.parse(clean) ?: return iso
            val fmt = SimpleDateFormat("d. MMM yyyy HH:mm", Locale("da", "DK")).apply {
                // Output uses the Copenhagen zone rules, so the printed hour moves with summer and
                // winter time.
                timeZone = TimeZone.getTimeZone("Europe/Copenhagen")
            }
            fmt.format(date)
        } catch (e: Exception) {
            // Any parse failure falls back to the raw input, so a malformed timestamp never stops
            // a print.
            iso
        }
    }

    /**
     * Køkkenbonens total: servicegebyret vises kun separat ved en kendt
     * betalingsmetode, der ikke er online; ellers trækkes det fra ordretotalen.
     */
    private fun kitchenReceiptTotal(order: ReadableMap, showServiceFee: Boolean): Triple<Double, Double, Boolean> {
        // Read with dbl, so a missing fee is 0.0. With a zero fee addFee is false and subtracting
        // it changes nothing.
        val serviceFee = dbl(order, "service_fee")
        val pm = str(order, "payment_method")
        // The fee is listed separately only when a method is present, that method is not online
        // and the fee is positive. A null payment method therefore falls into the subtract branch.
        val addFee = pm != null && !isOnlinePaymentMethod(pm) && serviceFee > 0
        val total = dbl(order, "total")
        // Worked example with total 200 and fee 5: "cash" gives (200, 5, true), and "mobilepay" or
        // a null method gives (195, 5, false). The returned flag tells buildKitchen whether to
        // print the Servicegebyr row.
        return Triple(if (addFee) total else total - serviceFee, serviceFee, addFee)
    }

    // ── Tekst-layouter ────────────────────────────────────────────────────────

    /** To kolonner: venstre tekst og højrestillet højre tekst. */
    private fun cols(left: String, right: String, w: Int): String {
        // At least one space always separates the two sides. For example, w=48 with "Subtotal" (8
        // characters) and "120.00 kr." (10 characters) gives 30 spaces. When left+right is longer
        // than w, the line is longer than the paper and the printer breaks it.
        val spaces = maxOf(1, w - left.length - right.length)
        return left + " ".repeat(spaces) + right + "\n"
    }

    /** Vandret linje – 'double' giver den dobbelte. */
    private fun hr(w: Int, type: String = "line"): String =
        (if (type == "double") "=" else "-").repeat(w) + "\n"

    /** Tekst midtstillet og fyldt op med mellemrum til bredden w. */
    private fun fullLine(text: String, w: Int): String {
        // Callers that print at text size 2 pass w/2. Double-width characters take two columns
        // each, so 24 characters fill a 48-column roll.
        val len = text.length
        // Text that is already as wide as w or wider is returned without truncation or padding.
        if (len >= w) return text
        val tot = w - len
        val left = tot / 2
        // An odd remainder goes to the right side. "AFHENTNING" (10) at w=24 gives tot=14, 7
        // spaces left and 7 right. In inverted mode the padding spaces print as a solid band.
        val right = tot - left
        return " ".repeat(left) + text + " ".repeat(right)
    }

    /** Tekst brydes over flere linjer efter bredden. */
    private fun wrap(text: String?, w: Int): List<String> {
        // Returns one empty string instead of an empty list, so a caller that loops still prints a
        // single blank line.
        if (text.isNullOrEmpty()) return listOf("")
        // Splits on any run of whitespace, so existing line breaks and double spaces in the input
        // are collapsed.
        val words = text.split(Regex("\\s+"))
        val lines = mutableListOf<String>()
        var line = ""
        for (word in words) {
            // A single word longer than w first flushes the pending line, then is cut into w-sized
            // chunks. For example, a 50-character word at w=48 becomes 48 + 2 characters, and the
            // short tail is not joined with the next word.
            if (word.length > w) {
                if (line.isNotEmpty()) lines.add(line)
                var i = 0
                while (i < word.length) {
                    lines.add(word.substring(i, minOf(i + w, word.length)))
                    i += w
                }
                line = ""
                continue
            }
            // Greedy packing. At w=10, "ab cd efghij" gives "ab cd" (5); adding "efghij" would
            // make 12 > 10, so "ab cd" is emitted and "efghij" starts the next line.
            val next = if (line.isEmpty()) word else "$line $word"
            if (next.length > w) {
                lines.add(line)
                line = word
            } else {
                line = next
            }
        }
        // Flushes the last partial line. An input made only of over-long words ends with line
        // empty and adds nothing more here.
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    /**
     * Both builders use this to print removals differently from add-ons.
     */
    private fun isRemoval(opt: ReadableMap): Boolean {
        // The name is lowercased first, so the prefix check ignores case. A missing name becomes
        // "" and can only match through the price test.
        val name = (str(opt, "option_name") ?: "").lowercase()
        // Any one of three signs marks a removal: the name starts with "uden", the name starts
        // with "-", or the price is negative.
        return name.startsWith("uden") || name.startsWith("-") || dbl(opt, "price") < 0
    }

    /** Ordrelinjer ligger under "items" eller "order_items". */
    private fun itemsOf(order: ReadableMap): ReadableArray? =
        arr(order, "items") ?: arr(order, "order_items")

    /** Modifikatorer ligger under "options" eller "order_item_options". */
    private fun optionsOf(item: ReadableMap): ReadableArray? =
        arr(item, "options") ?: arr(item, "order_item_options")

    // ── Stil-helpers ──────────────────────────────────────────────────────────

    private fun invertOn(p: Printer) {   // hvid på sort
        // ePOS addTextStyle takes reverse, underline, emphasis and color in that order. This sets
        // reverse and emphasis to TRUE together, so inverted text is always also bold.
        p.addTextStyle(Printer.TRUE, Printer.FALSE, Printer.TRUE, Printer.PARAM_DEFAULT)
    }
    /**
     * invertOff passes FALSE in the same third position (emphasis) that boldOff uses, so it ends
     * bold as well. Bold has to be set again after it if wanted.
     */
    private fun invertOff(p: Printer) {
        // Sets underline to FALSE as well, so it resets all three style flags at once.
        p.addTextStyle(Printer.FALSE, Printer.FALSE, Printer.FALSE, Printer.PARAM_DEFAULT)
    }
    /**
     * Sets only the emphasis position explicitly. The other positions get PARAM_DEFAULT.
     */
    private fun boldOn(p: Printer) {   // kun fed
        p.addTextStyle(
            Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.TRUE, Printer.PARAM_DEFAULT)
    }
    /**
     * Ends bold only. The builders call it after invertOff as well, where bold is already off.
     */
    private fun boldOff(p: Printer) {
        p.addTextStyle(
            Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.FALSE, Printer.PARAM_DEFAULT)
    }

    /**
     * Only the exact string "58mm" gives 32 columns. Null, "80mm" or any other value gives 48.
     */
    private fun widthFor(paperSize: String?): Int = if (paperSize == "58mm") 32 else 48

    /** Printermodel-streng → SDK model-konstant (Printer.TM_*). */
    private fun modelConst(model: String?): Int = when {
        // The checks run in order and the first match wins. "TM-m30II" gives TM_M30, while null or
        // an unrecognised string falls back to TM_T20. modelConstName repeats this order and must
        // be kept in step with it.
        model == null -> Printer.TM_T20
        model.contains("m30", ignoreCase = true) -> Printer.TM_M30
        model.contains("T88", ignoreCase = true) -> Printer.TM_T88
        model.contains("T82", ignoreCase = true) -> Printer.TM_T82
        model.contains("T20", ignoreCase = true) -> Printer.TM_T20
        else -> Printer.TM_T20
    }

    // ── Forbind → print → afbryd ──────────────────────────────────────────────

    /**
     * Forbinder, bygger bonen via [build], sender, venter på printerens svar
     * og afbryder. Forløbet blokerer og kører derfor på en baggrundstråd.
     */
    private fun connectAndPrint(
        target: String,
        model: String?,
        promise: Promise,
        build: (Printer) -> Unit,
    ) {
        // Each call starts its own unpooled thread, so two prints started together connect in
        // parallel. The React bridge thread is not blocked, and the promise is settled from the
        // worker thread.
        Thread { connectAndPrintBlocking(target, model, promise, build) }.start()
    }

    /**
     * Forbinder med op til 3 forsøg (1,5 s imellem), sender bonen og venter
     * op til 20 s på printerens svar, før forbindelsen lukkes.
     */
    private fun connectAndPrintBlocking(
        target: String,
        model: String?,
        promise: Promise,
        build: (Printer) -> Unit,
    ) {
        // A constructor failure rejects with EPSON_INIT before any network activity takes place.
        val printer = try {
            Printer(modelConst(model), Printer.MODEL_ANK, reactContext)
        } catch (e: Exception) {
            promise.reject("EPSON_INIT", "Kunne ikke initialisere printer: ${e.message}")
            return
        }

        // Stays false unless the wait below expires or is interrupted.
        var timedOut = false
        // Starts non-null so there is no success until a callback reports one. After a timeout
        // this value is ignored because timedOut is checked first.
        var printError: String? = "Print svarede ikke."
        // Count 1: the first receive callback releases the waiting thread, and later callbacks
        // only overwrite printError.
        val latch = CountDownLatch(1)
        // Registered before connect and send so that the callback for this job cannot arrive
        // unobserved. It runs on an SDK thread. Its write to printError becomes visible to this
        // thread because countDown happens-before the return of await.
        printer.setReceiveEventListener { _, code, status, _ ->
            printError = if (code == Epos2CallbackCode.CODE_SUCCESS) null
                else statusMessage(code, status)
            latch.countDown()
        }

        var lastError = ""
        var connected = false
        // Up to three connect attempts, with a 1.5 s pause only between attempts, so at most 3 s
        // is spent sleeping. An interrupted sleep is ignored and the next attempt runs at once.
        for (attempt in 1..3) {
            try {
                printer.connect(target, Printer.PARAM_DEFAULT)
                connected = true
                break
            } catch (ex: Epos2Exception) {
                // Epos2Exception codes are turned into readable messages. Only the message of the
                // last failed attempt reaches the promise.
                lastError = connectErrorMessage(ex)
                if (attempt < 3) try { Thread.sleep(1500) } catch (_: InterruptedException) {}
            } catch (ex: Exception) {
                lastError = ex.message ?: "ukendt"
                if (attempt < 3) try { Thread.sleep(1500) } catch (_: InterruptedException) {}
            }
        }
        // After three failures the command buffer is cleared and the promise is rejected with
        // EPSON_CONNECT. No transaction was begun, so there is nothing to end.
        if (!connected) {
            try { printer.clearCommandBuffer() } catch (_: Exception) {}
            promise.reject("EPSON_CONNECT", lastError)
            return
        }

        // Transaction, build and send share one catch. If anything is thrown (an Epos2Exception,
        // or a receipt field of an unexpected type), the printer is closed down in the same order
        // as on success and the promise is rejected.
        try {
            // The builder's commands are queued on the printer object between beginTransaction and
            // sendData. Nothing reaches the device until sendData runs.
            printer.beginTransaction()
            build(printer)
            // sendData does not report the print result itself. The outcome arrives later through
            // the receive listener registered above.
            printer.sendData(Printer.PARAM_DEFAULT)
        } catch (ex: Exception) {
            try { printer.endTransaction() } catch (_: Exception) {}
            try { printer.disconnect() } catch (_: Exception) {}
            try { printer.clearCommandBuffer() } catch (_: Exception) {}
            // For SDK exceptions the numeric errorStatus is shown; for any other exception, its
            // message.
            promise.reject("EPSON_SEND", "Kunne ikke sende til printer: ${(ex as? Epos2Exception)?.errorStatus ?: ex.message}")
            return
        }

        try {
            // await returns false when 20 s pass without a callback, and that becomes a timeout.
            timedOut = !latch.await(20, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            // An interrupt during the wait is treated the same as a timeout.
            timedOut = true
        }

        // Teardown runs in a fixed order: end the transaction, disconnect, clear the buffer,
        // remove the listener. Each step has its own try, so one failing step does not skip the
        // steps after it.
        try { printer.endTransaction() } catch (_: Exception) {}
        try { printer.disconnect() } catch (_: Exception) {}
        try { printer.clearCommandBuffer() } catch (_: Exception) {}
        try { printer.setReceiveEventListener(null) } catch (_: Exception) {}

        when {
            // Timeout is checked first, so after a timeout the default printError text is never
            // used. Otherwise a null printError means the callback reported CODE_SUCCESS.
            timedOut -> promise.reject("EPSON_TIMEOUT", "Printeren svarede ikke i tide.")
            printError == null -> promise.resolve(true)
            else -> promise.reject("EPSON_PRINT", printError)
        }
    }

    /**
     * Turns the SDK error codes seen at connect time into Danish user messages. Any other code is
     * shown by its number.
     */
    private fun connectErrorMessage(e: Epos2Exception): String = when (e.errorStatus) {
        Epos2Exception.ERR_CONNECT ->
            "Kunne ikke forbinde til printeren. Tjek at den er tændt og på samme netværk."
        Epos2Exception.ERR_TIMEOUT -> "Printeren svarede ikke (timeout). Tjek IP-adressen og netværket."
        // ERR_PROCESSING is also the code that stopDiscoveryQuietly waits out as busy.
        Epos2Exception.ERR_PROCESSING -> "Printeren er optaget. Prøv igen om lidt."
        Epos2Exception.ERR_ILLEGAL ->
            "Printeren er optaget af et andet system. Prøv igen om lidt."
        else -> "Forbindelsesfejl (kode ${e.errorStatus})."
    }

    /**
     * The checks run in a fixed order and the first match wins. A printer with its cover open and
     * its paper empty reports only the open cover.
     */
    private fun statusMessage(code: Int, status: PrinterStatusInfo?): String {
        // A callback without status info can report only the callback code.
        if (status == null) return "Print fejlede (kode $code)."
        if (status.connection == Printer.FALSE) return "Printeren er offline."
        if (status.online == Printer.FALSE) return "Printeren er ikke klar."
        if (status.coverOpen == Printer.TRUE) return "Printerens låg er åbent."
        if (status.paper == Printer.PAPER_EMPTY) return "Printeren er løbet tør for papir."
        if (status.paper == Printer.PAPER_NEAR_END)
            return "Næsten tomt for papir — print kunne ikke fuldføres."
        // Any other non-zero errorStatus is reported by its number.
        if (status.errorStatus != 0) return "Printerfejl (kode ${status.errorStatus})."
        // Reached when the status shows no known fault, so the callback code is the only detail
        // left.
        return "Print fejlede (kode $code)."
    }

    // ── Test-print ────────────────────────────────────────────────────────────

    @ReactMethod
    fun testPrint(target: String, paperSize: String?, model: String?, promise: Promise) {
        // Uses the same width rule as the real receipts, so the separators show whether the chosen
        // paper size matches the roll.
        val w = widthFor(paperSize)
        connectAndPrint(target, model, promise) { p ->
            p.addTextAlign(Printer.ALIGN_CENTER)
            boldOn(p); p.addText("GalveFen\n"); boldOff(p)
            p.addText(hr(w))
            p.addText("Epson Printer Test\n")
            p.addText("Forbindelsen virker!\n")
            // Prints the same letters once spelled in plain ASCII and once as Danish characters,
            // so the printout shows whether the printer renders them.
            p.addText("AEOEAA / aeoeaa\n")
            p.addText("ÆØÅ / æøå\n")
            p.addText(hr(w))
            p.addText("Powered by GalveFen\n")
            // Feeds three lines before CUT_FEED, so the last text clears the cutter.
            p.addFeedLine(3)
            p.addCut(Printer.CUT_FEED)
        }
    }

    // ── Købsordre til køkkenet ────────────────────────────────────────────────

    @ReactMethod
    fun printOrder(target: String, order: ReadableMap, opts: ReadableMap, promise: Promise) {
        // Paper size and model come from opts, and the order content comes from the order map.
        val w = widthFor(str(opts, "paperSize"))
        val isFilteredPrint = flag(opts, "isFilteredPrint")
        // Defaults to true when the key is absent. A key that is present but null reads as false
        // through flag.
        val showProductNumber = !opts.hasKey("showProductNumber") || flag(opts, "showProductNumber")
        val showPrices = flag(opts, "showPrices")
        val showServiceFee = flag(opts, "showServiceFee")
        // 0 when absent. The "regular customer" line is printed only for values above 1.
        val customerOrderCount = intVal(opts, "customerOrderCount", 0)
        // The lambda captures the values read here and runs later on the worker thread, inside the
        // printer transaction.
        connectAndPrint(target, str(opts, "model"), promise) { p ->
            buildKitchen(p, order, w, isFilteredPrint, showProductNumber, showPrices,
                showServiceFee, customerOrderCount)
        }
    }

    private fun buildKitchen(
        p: Printer, order: ReadableMap, w: Int, isFilteredPrint: Boolean,
        showProductNumber: Boolean, showPrices: Boolean, showServiceFee: Boolean,
        customerOrderCount: Int,
    ) {
        // Accepts either "items" or "order_items". Null means the order has no lines, and the item
        // count becomes 0.
        val items = itemsOf(order)
        // pickup_time kan være et rent tidspunkt ("12:30:00") – vis HH:MM.
        val pickupTime = str(order, "pickup_time")
            ?.takeIf { it.isNotEmpty() }?.take(5)
        // Used both for the "Bestilt" row and for the footer timestamp. Both are skipped when it
        // is null or empty.
        val createdAt = str(order, "created_at")
        // Any leading '#' is removed, because the ticket adds its own, and "#123" would otherwise
        // print as "##123". A missing number prints as a lone "#".
        val rawOrderNo = (str(order, "order_number") ?: "").removePrefix("#")
        // Only the exact value "delivery" selects delivery wording. Anything else, including null,
        // is treated as pickup.
        val isDelivery = str(order, "order_type") == "delivery"
        // Only the exact value "paid" counts as paid.
        val isPaid = str(order, "payment_status") == "paid"
        // Online means paid with one of the listed methods. A paid order with any other method is
        // labelled as cash below.
        val isOnlinePaid = isPaid && isOnlinePaymentMethod(str(order, "payment_method"))
        // Used only for the yes/no packaging line. The amount itself is not printed on this
        // ticket.
        val packagingFee = dbl(order, "packaging_fee")
        // Takes the first six characters of the id in upper case. An id starting "a1b2c3d4" gives
        // "WP-A1B2C3", and a missing id gives just "WP-".
        val ref = "WP-" + (str(order, "id") ?: "").take(6).uppercase()

        // Sums quantities instead of counting lines. Lines with quantity 2 and 1 give 3, and a
        // null entry or a missing quantity adds 1.
        val itemCount = items?.let { a ->
            var total = 0
            for (i in 0 until a.size()) {
                val item = a.getMap(i)
                total += if (item != null) intVal(item, "quantity", 1) else 1
            }
            total
        } ?: 0

        // 1. Hoved-banner (inverteret)
        p.addTextAlign(Printer.ALIGN_CENTER)
        // The banner is inverted and double-size. invertOff afterwards ends both the inversion and
        // the bold that invertOn turned on.
        invertOn(p)
        p.addTextSize(2, 2)
        // Padded to w/2 because double-width text uses two columns per character.
        p.addText(fullLine(if (isDelivery) "LEVERING" else "AFHENTNING", w / 2) + "\n")
        p.addTextSize(1, 1)
        invertOff(p)

        // 2. Stort ordrenummer
        p.addText("\nOrdre nr.\n")
        // The order number is printed at triple size. Bold is switched on and off explicitly
        // around it because no inversion is active here.
        boldOn(p)
        p.addTextSize(3, 3)
        p.addText("#$rawOrderNo\n")
        p.addTextSize(1, 1)
        boldOff(p)
        // Back to left alignment for the customer and address blocks.
        p.addTextAlign(Printer.ALIGN_LEFT)

        // 3. Kunde
        str(order, "customer_name")?.takeIf { it.isNotEmpty() }?.let { name ->
            p.addText(hr(w))
            boldOn(p)
            // Name on the left, phone on the right. Without a phone, the name is followed only by
            // padding.
            p.addText(cols(name, str(order, "customer_phone") ?: "", w))
            boldOff(p)
            p.addText(hr(w))
        }

        // 4. Leveringsadresse
        val deliveryAddr = str(order, "delivery_address")
        // The address block appears only for delivery orders that have a non-empty address. A
        // pickup order with an address prints none.
        if (isDelivery && !deliveryAddr.isNullOrEmpty()) {
            p.addFeedLine(1)
            p.addTextAlign(Printer.ALIGN_CENTER)
            invertOn(p)
            p.addText(fullLine("LEVERINGSADRESSE", w) + "\n")
            invertOff(p)
            p.addTextAlign(Printer.ALIGN_LEFT)
            p.addFeedLine(1)
            // The address is wrapped to the full width, and each wrapped line is printed on its
            // own line.
            for (line in wrap(deliveryAddr, w)) p.addText("$line\n")
            // The delivery note follows the address without its own heading and only inside the
            // delivery block.
            str(order, "delivery_note")?.takeIf { it.isNotEmpty() }?.let { note ->
                for (line in wrap(note, w)) p.addText("$line\n")
            }
        }

        // 5. Tidsblok
        if (pickupTime != null) {
            // The time block appears only when pickup_time was non-empty. Only its first five
            // characters are used.
            p.addFeedLine(1)
            p.addTextAlign(Printer.ALIGN_CENTER)
            invertOn(p)
            // The heading is padded to full width at size 1, then the time is printed at size 2
            // with w/2 padding, so both bands are the same width on paper.
            p.addText(fullLine(if (isDelivery) "LEVERES SENEST" else "AFHENTES KL.", w) + "\n")
            p.addTextSize(2, 2)
            p.addText(fullLine(pickupTime, w / 2) + "\n")
            p.addTextSize(1, 1)
            invertOff(p)
            p.addTextAlign(Printer.ALIGN_LEFT)
        }

        // 6. Varer opdelt pr. kategori (rækkefølge som de kom ind)
        p.addTextAlign(Printer.ALIGN_CENTER)
        // Adds "r" for every count other than 1, so 0 gives "0 varer" and 1 gives "1 vare".
        p.addText("\n--- $itemCount vare${if (itemCount != 1) "r" else ""} ---\n")
        p.addTextAlign(Printer.ALIGN_LEFT)

        // LinkedHashMap keeps categories in the order they first appear. If the categories come in
        // as A, B, A, the result is group A with two items followed by group B.
        val groups = LinkedHashMap<String, MutableList<ReadableMap>>()
        if (items != null) {
            for (i in 0 until items.size()) {
                items.getMap(i)?.let { item ->
                    val cat = str(item, "category_name") ?: "Andet"
                    // Items without a category_name are grouped under "Andet". Null entries in the
                    // array are skipped here but were already counted in itemCount.
                    groups.getOrPut(cat) { mutableListOf() }.add(item)
                }
            }
        }
        // Each category becomes an inverted heading with its quantity total, followed by its
        // items.
        for ((cat, catItems) in groups) {
            var qtyTotal = 0
            // Same quantity rule as itemCount, so the category totals add up to the "vare(r)"
            // figure.
            for (item in catItems) qtyTotal += intVal(item, "quantity", 1)

            p.addTextAlign(Printer.ALIGN_CENTER)
            // invertOff on the next line ends both the inversion and the bold that boldOn set
            // here.
            invertOn(p); boldOn(p)
            // Padded to w-2, and the category name is upper-cased with its quantity total in
            // parentheses, for example "DRIKKE (3)".
            p.addText("\n" + fullLine(cat.uppercase() + " (" + qtyTotal + ")", w - 2) + "\n")
            invertOff(p)
            p.addTextAlign(Printer.ALIGN_LEFT)

            for (item in catItems) {
                val qty = intVal(item, "quantity", 1)
                val name = (str(item, "product_name") ?: "").uppercase()
                val sku = (str(item, "product_sku") ?: "").trim()
                val prefix = if (showProductNumber && sku.isNotEmpty()) "$sku · " else ""

                // The product line is double-size and bold. Only the size is reset afterwards, so
                // bold continues through price, variant and option lines until boldOff after the
                // whole category.
                p.addTextSize(2, 2)
                boldOn(p)
                // The SKU prefix appears only when showProductNumber is on and the trimmed SKU is
                // non-empty.
                p.addText("\n${qty}x $prefix$name\n")
                p.addTextSize(1, 1)

                // The price row has an empty left side, so line_total sits alone at the right
                // edge.
                if (showPrices) {
                    p.addText(cols("", money(dbl(item, "line_total")), w))
                }

                // Variantnavnet "Standard" udelades.
                val variant = str(item, "variant_name")
                // The comparison is exact and case-sensitive, so "standard" in lower case would
                // still print.
                if (!variant.isNullOrEmpty() && variant != "Standard") {
                    p.addText("  > " + variant.uppercase() + "\n")
                }

                // Options are read from "options" or "order_item_options". No option prices are
                // printed on the kitchen ticket.
                optionsOf(item)?.let { opts ->
                    for (j in 0 until opts.size()) {
                        opts.getMap(j)?.let { opt ->
                            val optName = str(opt, "option_name") ?: ""
                            val optQty = intVal(opt, "quantity", 1)
                            // The quantity prefix appears only from 2 upwards. For example,
                            // quantity 2 of "bacon" gives "2x bacon".
                            val qtyPrefix = if (optQty > 1) "${optQty}x " else ""
                            // Removals are upper-cased and framed with *** so they stand out from
                            // add-ons.
                            if (isRemoval(opt)) {
                                val txt = "  *** $qtyPrefix" + optName.uppercase() + " ***"
                                for (line in wrap(txt, w)) p.addText("$line\n")
                            } else {
                                // Add-ons keep their own letter case, carry a "+" marker and are
                                // wrapped to the full width.
                                for (line in wrap("  + $qtyPrefix$optName", w)) p.addText("$line\n")
                            }
                        }
                    }
                }
            }
            // Ends the bold that started with the first product line of this category.
            boldOff(p)
        }

        // 7. Poser + allergi + kommentar
        p.addText(hr(w))
        // Pose-linjen udelades på filtrerede print.
        if (!isFilteredPrint) {
            // Prints "Ja" when a positive packaging fee is present and "Nej" otherwise, including
            // when the fee is missing.
            p.addText(cols("Pose", if (packagingFee > 0) "Ja" else "Nej", w))
        }
        // The allergy note gets its own inverted heading. The note itself stays bold after
        // invertOff because boldOn follows the heading.
        str(order, "allergy_note")?.takeIf { it.isNotEmpty() }?.let { note ->
            p.addTextAlign(Printer.ALIGN_CENTER)
            invertOn(p); boldOn(p)
            p.addText("\n" + fullLine("!! ALLERGI !!", w - 2) + "\n")
            invertOff(p)
            p.addTextAlign(Printer.ALIGN_LEFT)
            // The wrapped lines are joined with line breaks and printed in a single addText call.
            p.addText(wrap("  $note", w).joinToString("\n") + "\n")
            boldOff(p)
        }
        str(order, "note")?.takeIf { it.isNotEmpty() }?.let { note ->
            p.addTextAlign(Printer.ALIGN_CENTER)
            invertOn(p); boldOn(p)
            p.addText("\n" + fullLine("KOMMENTAR FRA KUNDE", w - 2) + "\n")
            invertOff(p)
            p.addTextAlign(Printer.ALIGN_LEFT)
            p.addTextSize(2, 2)
            // The customer comment is printed at double size, so it is wrapped at w/2.
            for (line in wrap(note, w / 2)) p.addText("$line\n")
            p.addTextSize(1, 1)
            boldOff(p)
        }

        // 8. Betalingsstatus
        if (!isFilteredPrint) {
            // The payment block is skipped on filtered prints, as are the packaging line and the
            // total.
            p.addTextAlign(Printer.ALIGN_CENTER)
            invertOn(p); boldOn(p)
            // Paid orders get a single-size band saying online or cash. Unpaid orders get a larger
            // band telling the staff to collect payment on delivery or pickup.
            if (isPaid) {
                p.addText("\n" + fullLine(if (isOnlinePaid)
                    "BETALT ONLINE" else "BETALT KONTANT", w - 2) + "\n")
            } else {
                p.addTextSize(2, 2)
                p.addText("\n" + fullLine("BETALING VED " +
                    (if (isDelivery) "LEVERING" else "AFHENTNING"), w / 2) + "\n")
                p.addTextSize(1, 1)
            }
            // boldOff comes before invertOff here. Either order leaves both flags off.
            boldOff(p); invertOff(p)
            p.addTextAlign(Printer.ALIGN_LEFT)
        }

        // 9. Sum-blok
        if (!createdAt.isNullOrEmpty()) p.addText(cols("Bestilt", dkDateTime(createdAt), w))
        // This channel row is printed on every kitchen ticket.
        p.addText(cols("Kanal", "GalveFen", w))
        // Appears from the second order on. For example, a count of 3 prints "Stamkunde - 3.
        // ordre".
        if (customerOrderCount > 1) {
            p.addText(cols("Kunde", "Stamkunde - $customerOrderCount. ordre", w))
        }
        if (!isFilteredPrint) {
            // See kitchenReceiptTotal: total already has the fee removed when isAddFee is false.
            val (total, serviceFee, isAddFee) = kitchenReceiptTotal(order, showServiceFee)
            p.addText(hr(w))
            if (isAddFee) {
                // The fee row appears only when the fee is added on top, which matches the total
                // printed below.
                p.addText(cols("Servicegebyr", money(serviceFee), w))
            }
            boldOn(p)
            p.addTextSize(2, 2)
            // The TOTAL row is double-size, so cols gets w/2 columns to keep the amount at the
            // right edge.
            p.addText(cols("TOTAL", money(total), w / 2))
            p.addTextSize(1, 1)
            boldOff(p)
            p.addText(hr(w))
        }

        // 10. Footer
        p.addTextAlign(Printer.ALIGN_CENTER)
        // The footer repeats the order time in Copenhagen time, centred.
        if (!createdAt.isNullOrEmpty()) p.addText(dkDateTime(createdAt) + "\n")
        p.addText("Ref: $ref\n")
        p.addText("KOKKEN - IKKE TIL KUNDE\n")
        boldOn(p); p.addText("\nPowered by GalveFen\n"); boldOff(p)
        p.addTextAlign(Printer.ALIGN_LEFT)
        // Feeds four lines before cutting, one more than the test page.
        p.addFeedLine(4)
        p.addCut(Printer.CUT_FEED)
    }

    // ── Kundekvittering ───────────────────────────────────────────────────────

    @ReactMethod
    fun printCustomerReceipt(
        target: String, order: ReadableMap, company: ReadableMap, opts: ReadableMap,
        promise: Promise,
    ) {
        // Only the paper size and model are read from opts. The layout is fixed.
        val w = widthFor(str(opts, "paperSize"))
        connectAndPrint(target, str(opts, "model"), promise) { p ->
            buildCustomer(p, order, company, w)
        }
    }

    /**
     * Prints company details, the order number, priced lines, fee rows, the total with VAT, the
     * payment status and a balance line. All money figures are taken from the order map as given,
     * not recomputed.
     */
    private fun buildCustomer(p: Printer, order: ReadableMap, company: ReadableMap, w: Int) {
        val items = itemsOf(order)
        val pickupTime = str(order, "pickup_time")
            ?.takeIf { it.isNotEmpty() }?.take(5)
        val createdAt = str(order, "created_at")
        val rawOrderNo = (str(order, "order_number") ?: "").removePrefix("#")
        val isDelivery = str(order, "order_type") == "delivery"
        val isPaid = str(order, "payment_status") == "paid"
        val packagingFee = dbl(order, "packaging_fee")
        val subtotal = dbl(order, "subtotal")
        val deliveryFee = dbl(order, "delivery_fee")
        val serviceFee = dbl(order, "service_fee")
        val discount = dbl(order, "discount")
        // Worked example of the VAT line: a total of 250 gives a VAT of 50, which is 25 % of the
        // 200 net amount.
        val total = dbl(order, "total")
        // Momsen (25 %) indeholdt i totalen udgør 20 % af totalen.
        val vat = total * 0.2
        val ref = "WP-" + (str(order, "id") ?: "").take(6).uppercase()

        // 1. Virksomhedshoved
        p.addTextAlign(Printer.ALIGN_CENTER)
        boldOn(p)
        p.addTextSize(2, 2)
        // The company name is printed at double size in upper case, with "Restaurant" when no name
        // is given.
        p.addText((str(company, "name") ?: "Restaurant").uppercase() + "\n")
        boldOff(p)
        p.addTextSize(1, 1)
        // Address and phone are gathered first so that each gets its own line and nothing is
        // printed when both are missing.
        val addrLines = mutableListOf<String>()
        str(company, "address")?.takeIf { it.isNotEmpty() }?.let { addr ->
            val city = listOfNotNull(str(company, "zip_code"), str(company, "city")).joinToString(" ")
            // listOfNotNull drops only nulls, so an empty zip code still adds its separating
            // space. Without zip and city only the address is printed.
            addrLines.add(if (city.isNotEmpty()) "$addr, $city" else addr)
        }
        str(company, "phone")?.takeIf { it.isNotEmpty() }?.let { addrLines.add("Tlf. $it") }
        if (addrLines.isNotEmpty()) p.addText(addrLines.joinToString("\n") + "\n")
        // The CVR line is printed only when the value is non-empty.
        str(company, "cvr_number")?.takeIf { it.isNotEmpty() }?.let { p.addText("CVR: $it\n") }

        // 2. Leverings-type (inverteret banner)
        invertOn(p); boldOn(p)
        // The same banner as the kitchen ticket, still centred because alignment has not been
        // changed since the header.
        p.addTextSize(2, 2)
        p.addText(fullLine(if (isDelivery) "LEVERING" else "AFHENTNING", w / 2) + "\n")
        p.addTextSize(1, 1)
        boldOff(p); invertOff(p)

        // 3. Stort ordrenummer
        p.addText("\nOrdre nr.\n")
        // The customer copy prints the order number at double size, where the kitchen ticket uses
        // triple.
        p.addTextSize(2, 2); boldOn(p)
        p.addText("#$rawOrderNo\n")
        boldOff(p); p.addTextSize(1, 1)
        p.addText(hr(w))
        // The pickup or delivery time is a left-aligned two-column row, framed by a separator only
        // when present.
        if (pickupTime != null) {
            p.addTextAlign(Printer.ALIGN_LEFT)
            p.addText(cols(if (isDelivery) "Leveres senest" else "Afhentes kl.", pickupTime, w))
            p.addText(hr(w))
        }

        // 4. Linjer med priser + modifikatorer med tillæg
        p.addTextAlign(Printer.ALIGN_LEFT)
        // Each line prints quantity, name and variant on the left and line_total on the right.
        if (items != null) {
            for (i in 0 until items.size()) {
                // Null entries in the array are skipped.
                val item = items.getMap(i) ?: continue
                val qty = intVal(item, "quantity", 1)
                val productName = str(item, "product_name") ?: ""
                val variant = str(item, "variant_name")
                // Variantnavnet "Standard" vises ikke bag kundens vare.
                val suffix = if (!variant.isNullOrEmpty() && variant != "Standard") ", $variant" else ""
                // Long product names are not wrapped. cols keeps one space before the amount, and
                // the printer breaks the overflow.
                p.addText(cols("${qty}x $productName$suffix", money(dbl(item, "line_total")), w))
                // The unit price line is shown only for quantities above 1. For example, 3 at 25
                // prints "a 25.00 kr." under a line_total of 75.
                if (qty > 1) p.addText("   a ${money(dbl(item, "unit_price"))}\n")
                optionsOf(item)?.let { opts ->
                    for (j in 0 until opts.size()) {
                        opts.getMap(j)?.let { opt ->
                            val optName = str(opt, "option_name") ?: ""
                            val optQty = intVal(opt, "quantity", 1)
                            val qtyPrefix = if (optQty > 1) "${optQty}x " else ""
                            val price = dbl(opt, "price")
                            if (isRemoval(opt)) {
                                // Removals are listed with a "-" and no price.
                                p.addText("   - $qtyPrefix$optName\n")
                            } else {
                                // Add-ons show their price at the right only when it is positive.
                                // Free add-ons leave the right side blank.
                                p.addText(cols("   + $qtyPrefix$optName",
                                    if (price > 0) money(price) else "", w))
                            }
                        }
                    }
                }
            }
        }

        // 5. Sum-blok
        p.addText(hr(w))
        // Subtotal is always printed. The rows after it appear only for amounts above zero, and a
        // discount is shown with a leading minus.
        p.addText(cols("Subtotal", money(subtotal), w))
        if (packagingFee > 0) p.addText(cols("Pose", money(packagingFee), w))
        if (deliveryFee > 0) p.addText(cols("Leveringsgebyr", money(deliveryFee), w))
        if (serviceFee > 0) p.addText(cols("Servicegebyr", money(serviceFee), w))
        if (discount > 0) p.addText(cols("Rabat", "-" + money(discount), w))
        p.addText(hr(w))
        boldOn(p)
        p.addTextSize(2, 2)
        // TOTAL is printed at double size with w/2 columns, the same as on the kitchen ticket.
        p.addText(cols("TOTAL", money(total), w / 2))
        p.addTextSize(1, 1)
        boldOff(p)
        // The VAT amount is total × 0.2, as computed above.
        p.addText(cols("Heraf moms (25%)", money(vat), w))
        p.addText(hr(w))

        // 6. Betalingsstatus
        p.addTextAlign(Printer.ALIGN_CENTER)
        // Method codes map to display labels. Null or an unknown code gives the generic
        // "Betaling".
        val payLabel = when (str(order, "payment_method")) {
            "mobilepay" -> "MobilePay"
            "card" -> "Kortbetaling"
            "cash" -> "Kontant"
            "apple_pay" -> "Apple Pay"
            "google_pay" -> "Google Pay"
            "samsung_pay" -> "Samsung Pay"
            "revolut_pay" -> "Revolut Pay"
            "klarna" -> "Klarna"
            else -> "Betaling"
        }
        // Paid orders get an inverted band with the label in upper case. Unpaid orders get a plain
        // bold line naming when payment is due.
        if (isPaid) {
            invertOn(p); boldOn(p)
            p.addText(fullLine("${payLabel.uppercase()} - BETALT", w - 2) + "\n")
            boldOff(p); invertOff(p)
        } else {
            boldOn(p)
            p.addText("$payLabel ved ${if (isDelivery) "levering" else "afhentning"}\n")
            boldOff(p)
        }

        // 7. GalveFen-saldo (5%)
        if (total > 0) {
            // Credit is 5 % of the total, rounded down to whole kroner. A total of 189.90 gives
            // 9.495, which prints as 9.
            val earned = floor(total * 0.05).toInt()
            p.addText("\n- - - - - - - - - - - - - - -\n")
            boldOn(p); p.addText("GalveFen Saldo\n"); boldOff(p)
            // The integer credit is printed with a "+" sign. Orders with a total of zero or less
            // skip the whole block.
            p.addText("+$earned kr. optjent paa denne ordre\n")
        }

        // 8. Footer
        if (!createdAt.isNullOrEmpty()) p.addText("\n" + dkDateTime(createdAt) + "\n")
        // The same WP- reference as the kitchen ticket, so the two printouts can be matched.
        p.addText("Ref: $ref\n")
        boldOn(p)
        p.addText("\nTak for din bestilling!\n")
        p.addText("\nPowered by GalveFen\n")
        boldOff(p)
        p.addTextAlign(Printer.ALIGN_LEFT)
        // Feed and cut match the kitchen ticket.
        p.addFeedLine(4)
        p.addCut(Printer.CUT_FEED)
    }

    // ── Dagsafslutning ────────────────────────────────────────────────────────

    @ReactMethod
    fun printDayClosing(target: String, report: ReadableMap, opts: ReadableMap, promise: Promise) {
        // Here the paper size is read from the report map, while the model comes from opts.
        val w = widthFor(str(report, "paperSize"))
        connectAndPrint(target, str(opts, "model"), promise) { p ->
            buildDayClosing(p, report, w)
        }
    }

    /**
     * Prints the day report top to bottom: heading, order list, totals, breakdowns, refunds and
     * settlement. Every figure comes from the report map, and none is calculated here.
     */
    private fun buildDayClosing(p: Printer, report: ReadableMap, w: Int) {
        p.addTextAlign(Printer.ALIGN_CENTER)
        // invertOff on the header leaves bold on for the company name, because boldOn was issued
        // separately before it.
        invertOn(p); boldOn(p)
        p.addTextSize(2, 2)
        p.addText(fullLine("DAGSAFSLUTNING", w / 2) + "\n")
        p.addTextSize(1, 1)
        invertOff(p)
        // The company name falls back to the brand name when the report has none.
        p.addText((str(report, "companyName") ?: "GalveFen") + "\n")
        boldOff(p)
        str(report, "cvr")?.takeIf { it.isNotEmpty() }?.let { p.addText("CVR: $it\n") }
        boldOn(p)
        p.addText((str(report, "dateLabel") ?: "") + "\n")
        boldOff(p)
        p.addTextAlign(Printer.ALIGN_LEFT)

        // Double rules separate the main sections, and single rules separate subsections.
        p.addText(hr(w, "double"))
        boldOn(p); p.addText("ORDRER\n"); boldOff(p)
        val lines = arr(report, "lines")
        // A missing or empty order list prints a single centred "no orders" line.
        if (lines == null || lines.size() == 0) {
            p.addTextAlign(Printer.ALIGN_CENTER)
            p.addText("Ingen ordrer denne dag\n")
            p.addTextAlign(Printer.ALIGN_LEFT)
        } else {
            for (i in 0 until lines.size()) {
                // Null entries are skipped without printing a row.
                val line = lines.getMap(i) ?: continue
                // Refunded orders are marked " (ret.)" after the payment short code.
                val refunded = if (flag(line, "refunded")) " (ret.)" else ""
                // Each row shows the time, order number and payment code on the left and the order
                // total on the right.
                p.addText(
                    cols(
                        "${str(line, "time")} #${str(line, "orderNumber")} " +
                            "${str(line, "paymentShort")}$refunded",
                        money(dbl(line, "total")), w
                    )
                )
            }
        }

        p.addText(hr(w, "double"))
        // The count and the revenue figures are printed as supplied. Missing values print as 0 or
        // 0.00 kr.
        p.addText(cols("Antal ordrer", intVal(report, "orderCount", 0).toString(), w))
        p.addText(cols("Omsaetning ekskl. moms", money(dbl(report, "grossExclVat")), w))
        p.addText(cols("Moms (25%)", money(dbl(report, "vatOnSales")), w))
        boldOn(p)
        p.addText(cols("OMSAETNING I ALT", money(dbl(report, "grossInclVat")), w))
        boldOff(p)
        p.addText(hr(w))

        boldOn(p); p.addText("PR. BETALINGSMETODE\n"); boldOff(p)
        // Each payment-method entry prints its label and count on the left and its total on the
        // right. A missing list prints only the heading.
        arr(report, "byPaymentMethod")?.let { bps ->
            for (i in 0 until bps.size()) {
                bps.getMap(i)?.let { bp ->
                    p.addText(
                        cols(
                            "${str(bp, "label")} (${intVal(bp, "count", 0)})",
                            money(dbl(bp, "total")), w
                        )
                    )
                }
            }
        }
        p.addText(hr(w))

        boldOn(p); p.addText("PR. ORDRETYPE\n"); boldOff(p)
        // Same layout as the payment-method breakdown, grouped by order type.
        arr(report, "byOrderType")?.let { bots ->
            for (i in 0 until bots.size()) {
                bots.getMap(i)?.let { bot ->
                    p.addText(
                        cols(
                            "${str(bot, "label")} (${intVal(bot, "count", 0)})",
                            money(dbl(bot, "total")), w
                        )
                    )
                }
            }
        }

        // The refunds row is printed only when the map exists and its count is above zero. The
        // amount is shown negated.
        map(report, "refunds")?.let { ref ->
            val cnt = intVal(ref, "count", 0)
            if (cnt > 0) {
                p.addText(cols("Refunderinger ($cnt)", "-" + money(dbl(ref, "amount")), w))
            }
        }

        p.addText(hr(w, "double"))
        boldOn(p); p.addText("AFREGNING\n"); boldOff(p)
        // Both fees are shown with a leading minus and are not subtracted here. NETTO below is
        // read from netPayout.
        p.addText(cols("GalveFen-gebyr", "-" + money(dbl(report, "galveFenFee")), w))
        p.addText(cols("Stripe-gebyr", "-" + money(dbl(report, "stripeFee")), w))
        p.addText(hr(w))
        boldOn(p)
        p.addTextSize(2, 2)
        // The net amount is double-size, so cols gets w/2 columns.
        p.addText(cols("NETTO", money(dbl(report, "netPayout")), w / 2))
        p.addTextSize(1, 1)
        boldOff(p)

        p.addText(hr(w))
        p.addTextAlign(Printer.ALIGN_CENTER)
        // generatedAt is printed as given, with no conversion through dkDateTime.
        p.addText("Genereret ${str(report, "generatedAt") ?: ""}\n")
        p.addText("Dagsafslutning til regnskab\n")
        boldOn(p); p.addText("\nPowered by GalveFen\n"); boldOff(p)
        p.addTextAlign(Printer.ALIGN_LEFT)
        p.addFeedLine(4)
        p.addCut(Printer.CUT_FEED)
    }

    // ── Diagnostik ────────────────────────────────────────────────────────────

    /**
     * Forbinder med ét forsøg og læser printerens status. Resolver altid med
     * en Map – også ved fejl – med fase, fejlkode og kodenavn.
     */
    @ReactMethod
    fun probe(target: String, model: String?, promise: Promise) {
        // Runs on its own thread like the print methods. Unlike them it never rejects, so
        // JavaScript always receives a map.
        Thread { probeBlocking(target, model, promise) }.start()
    }

    private fun probeBlocking(target: String, model: String?, promise: Promise) {
        // Every outcome fills this map with connected, stage or status, and the elapsed ms.
        val result = Arguments.createMap()
        result.putString("target", target)
        // Reports the constant name that modelConst will choose for this model string.
        result.putString("modelConst", modelConstName(model))
        // The timer starts before construction, so ms covers construction plus the connect
        // attempt.
        val t0 = System.currentTimeMillis()

        val printer = try {
            // Construction failure resolves with stage "init" instead of rejecting.
            Printer(modelConst(model), Printer.MODEL_ANK, reactContext)
        } catch (e: Exception) {
            result.putBoolean("connected", false)
            result.putString("stage", "init")
            result.putString("error", e.message ?: "ukendt")
            result.putInt("ms", (System.currentTimeMillis() - t0).toInt())
            promise.resolve(result)
            return
        }

        try {
            // A single connect attempt, with none of the retries connectAndPrintBlocking makes.
            printer.connect(target, Printer.PARAM_DEFAULT)
        } catch (e: Epos2Exception) {
            // SDK failures also report the raw errorStatus and its constant name found by
            // reflection.
            result.putBoolean("connected", false)
            result.putString("stage", "connect")
            result.putInt("errorStatus", e.errorStatus)
            result.putString("errorName", eposErrorName(e.errorStatus))
            result.putString("error", connectErrorMessage(e))
            result.putInt("ms", (System.currentTimeMillis() - t0).toInt())
            try { printer.clearCommandBuffer() } catch (_: Exception) {}
            promise.resolve(result)
            return
        } catch (e: Exception) {
            // Non-SDK failures carry only the exception message.
            result.putBoolean("connected", false)
            result.putString("stage", "connect")
            result.putString("error", e.message ?: "ukendt")
            result.putInt("ms", (System.currentTimeMillis() - t0).toInt())
            try { printer.clearCommandBuffer() } catch (_: Exception) {}
            promise.resolve(result)
            return
        }

        // ms is written again here and now measures the time up to a successful connect.
        result.putBoolean("connected", true)
        result.putInt("ms", (System.currentTimeMillis() - t0).toInt())

        try {
            // A null status leaves the "status" key out entirely. The five fields are copied as
            // raw SDK integers.
            val s = printer.status
            if (s != null) {
                val status = Arguments.createMap()
                status.putInt("connection", s.connection)
                status.putInt("online", s.online)
                status.putInt("coverOpen", s.coverOpen)
                status.putInt("paper", s.paper)
                status.putInt("errorStatus", s.errorStatus)
                result.putMap("status", status)
            }
        } catch (e: Exception) {
            // A failed status read is recorded separately. connected stays true because the
            // connection had succeeded.
            result.putString("statusError", e.message ?: "ukendt")
        }

        // Disconnects and clears the buffer before resolving.
        try { printer.disconnect() } catch (_: Exception) {}
        try { printer.clearCommandBuffer() } catch (_: Exception) {}
        promise.resolve(result)
    }

    /** Navnene på Printer.TM_*-konstanterne i det indbyggede SDK, sorteret. */
    @ReactMethod
    fun sdkInfo(promise: Promise) {
        // The array stays empty if reflection fails, and the promise still resolves.
        val models = Arguments.createArray()
        try {
            // Class.fields returns public fields, including inherited ones. Every name starting
            // with "TM_" is kept, sorted alphabetically.
            Printer::class.java.fields
                .filter { it.name.startsWith("TM_") }
                .map { it.name }
                .sorted()
                .forEach { models.pushString(it) }
        } catch (_: Exception) {}
        val info = Arguments.createMap()
        info.putArray("models", models)
        promise.resolve(info)
    }

    /** Samme model-streng → SDK-konstantnavn-oversættelse som [modelConst]. */
    private fun modelConstName(model: String?): String = when {
        // Must follow the same check order as modelConst so probe reports the constant that is
        // actually used.
        model == null -> "TM_T20"
        model.contains("m30", ignoreCase = true) -> "TM_M30"
        model.contains("T88", ignoreCase = true) -> "TM_T88"
        model.contains("T82", ignoreCase = true) -> "TM_T82"
        model.contains("T20", ignoreCase = true) -> "TM_T20"
        else -> "TM_T20"
    }

    /** ePOS2-statuskode → konstantnavn (ERR_CONNECT, ERR_TIMEOUT, …), via
     * refleksion over de statiske int-felter Epos2Exception.ERR_*. */
    private fun eposErrorName(code: Int): String {
        // Looks up a constant name for a numeric status so probe can show it next to the number.
        return try {
            Epos2Exception::class.java.fields
                .filter {
                    // Only static int fields named ERR_ are compared. If two share a value, the
                    // first in reflection order wins.
                    it.modifiers and Modifier.STATIC != 0 &&
                        it.type == Int::class.javaPrimitiveType &&
                        it.name.startsWith("ERR_")
                }
                .firstOrNull { it.getInt(null) == code }?.name
                ?: "ERR_$code"
        } catch (_: Exception) {
            "ERR_$code"
        }
    }

    // ── Find printere på netværket ────────────────────────────────────────────

    @ReactMethod
    fun discover(timeoutMs: Int, promise: Promise) {
        // Blocks for seconds, so it runs on its own thread. JavaScript receives an array of
        // printers.
        Thread { discoverBlocking(timeoutMs, promise) }.start()
    }

    /**
     * Søger først uden broadcast-adresse og derefter på op til
     * [MAX_BROADCASTS] lokale broadcast-adresser, indtil der er fundet en
     * printer. Den samlede tid fordeles mellem runderne.
     */
    private fun discoverBlocking(timeoutMs: Int, promise: Promise) {
        // The requested time is clamped to 2–15 s: 500 becomes 2000, and 30000 becomes 15000.
        val baseTimeout = timeoutMs.toLong().coerceIn(2_000, 15_000)
        // The null entry is the pass with no broadcast filter. With at most two local broadcast
        // addresses, the search makes one to three passes.
        val broadcasts = listOf<String?>(null) + localBroadcasts().take(MAX_BROADCASTS)
        // Worked split: 6000 ms over three passes gives 2000 ms each. 2000 ms over three passes
        // gives 666, which is raised to 1500, so the total can exceed the clamped time.
        val perPass = maxOf(1_500L, baseTimeout / broadcasts.size)

        // Keyed by IP, so a printer reported again, in this pass or a later one, keeps its first
        // entry.
        val found = LinkedHashMap<String, FoundPrinter>()
        // The SDK calls this on its own thread. Reports without a target are ignored.
        val listener = DiscoveryListener { info ->
            val target = info.target ?: return@DiscoveryListener
            // Without an IP address the target is used with a leading "TCP:" removed.
            val ip = info.ipAddress ?: target.removePrefix("TCP:")
            // The listener and the worker loop both touch found, so every access takes the map's
            // lock.
            synchronized(found) {
                if (!found.containsKey(ip)) {
                    found[ip] = FoundPrinter(ip, target, info.macAddress ?: "",
                        info.deviceName ?: "Epson Printer")
                }
            }
        }

        // Multicast-låsen holdes under hele søgningen.
        val lock = acquireMulticastLock()
        // Keeps only the first start error. Later errors are dropped.
        var startError: String? = null
        try {
            for (broadcast in broadcasts) {
                // Each pass restarts the search with the same listener, so results from every pass
                // go into the one map.
                val err = runDiscoveryPass(broadcast, perPass, listener)
                if (err != null && startError == null) startError = err
                // Stops after the first pass that finds anything, so broadcast addresses are tried
                // only while nothing has been found.
                if (synchronized(found) { found.isNotEmpty() }) break
            }
        } finally {
            // The lock is released even if a pass throws.
            releaseMulticastLock(lock)
        }

        val list = synchronized(found) { found.values.toList() }
        // A start error causes a rejection only when nothing was found. Found printers take
        // precedence, and an empty list with no error resolves as an empty array.
        if (list.isEmpty() && startError != null) {
            promise.reject("EPSON_DISCOVERY", "Kunne ikke starte søgning: $startError")
            return
        }

        // Each printer becomes a map with ipAddress, target, macAddress and model, in the order
        // they were first found.
        val arr = Arguments.createArray()
        for (f in list) {
            arr.pushMap(Arguments.createMap().apply {
                putString("ipAddress", f.ip)
                putString("target", f.target)
                putString("macAddress", f.mac)
                putString("model", f.model)
            })
        }
        promise.resolve(arr)
    }

    /**
     * Én søgerunde på [durationMs]. Returnerer null, hvis søgningen kunne
     * startes, ellers fejlteksten.
     */
    private fun runDiscoveryPass(
        broadcast: String?,
        durationMs: Long,
        listener: DiscoveryListener,
    ): String? {
        // Searches only for TCP printers.
        val filter = FilterOption().apply {
            @Suppress("WrongConstant")
            portType = Discovery.PORTTYPE_TCP
            @Suppress("WrongConstant")
            deviceType = Discovery.TYPE_PRINTER
            // The broadcast address is set only for the filtered passes. The first pass uses the
            // SDK's default.
            if (broadcast != null) this.broadcast = broadcast
        }

        // Stop en eventuel igangværende søgning.
        stopDiscoveryQuietly()

        // If start fails, the message is returned at once and the pass costs no waiting time.
        try {
            Discovery.start(reactContext, filter, listener)
        } catch (e: Exception) {
            return e.message ?: "ukendt"
        }
        try {
            // The listener collects results while this thread sleeps. An interrupt cuts the pass
            // short without an error.
            Thread.sleep(durationMs)
        } catch (_: InterruptedException) {}
        // Stops the search before the next pass starts or before the results are returned.
        stopDiscoveryQuietly()
        return null
    }

    /** Stopper søgningen; prøver op til 20 gange med 100 ms imellem, så længe
     * SDK'et svarer med ERR_PROCESSING (optaget). */
    private fun stopDiscoveryQuietly() {
        // Retries only while the SDK reports ERR_PROCESSING. Any other error, success or
        // interruption ends the loop. The worst case is 20 × 100 ms, about 2 s.
        repeat(20) {
            try {
                Discovery.stop()
                return
            } catch (e: Epos2Exception) {
                if (e.errorStatus != Epos2Exception.ERR_PROCESSING) return
                try { Thread.sleep(100) } catch (_: InterruptedException) { return }
            } catch (_: Exception) {
                return
            }
        }
    }

    /** Henter og tager en referencetalt multicast-lås; null hvis det ikke
     * lykkes. */
    private fun acquireMulticastLock(): WifiManager.MulticastLock? {
        // Any failure to get or acquire the lock returns null. Discovery then runs without it.
        return try {
            // The application context is used to look up the system Wi-Fi service.
            val wifi = reactContext.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            wifi.createMulticastLock("galvefen-printer-discovery").apply {
                // With reference counting, each acquire needs its own release. This code acquires
                // once here and releases once in releaseMulticastLock.
                setReferenceCounted(true)
                acquire()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun releaseMulticastLock(lock: WifiManager.MulticastLock?) {
        try {
            // A null lock or one that is no longer held is skipped, and a failing release is
            // ignored.
            if (lock?.isHeld == true) lock.release()
        } catch (_: Exception) {}
    }

    /**
     * Holds the broadcast limit used by discoverBlocking.
     */
    companion object {
        // Højst så mange lokale broadcast-adresser prøves efter den ufiltrerede runde.
        private const val MAX_BROADCASTS = 2
    }

    /**
     * IPv4-broadcast-adresserne for aktive netkort (ikke loopback), uden
     * 255.255.255.255 og uden dubletter.
     */
    private fun localBroadcasts(): List<String> {
        // Addresses are kept in the order found, and discoverBlocking takes only the first
        // MAX_BROADCASTS.
        val out = mutableListOf<String>()
        try {
            // A null interface enumeration yields an empty list and no filtered passes.
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return out
            for (iface in ifaces.toList()) {
                // Interfaces that are down and loopback interfaces are skipped.
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in iface.interfaceAddresses) {
                    // Addresses without a broadcast address, such as IPv6 ones, are skipped.
                    val b = addr.broadcast ?: continue
                    if (b is Inet4Address) {
                        val s = b.hostAddress ?: continue
                        // Drops empty strings, the all-ones limited broadcast and repeats of an
                        // address already in the list.
                        if (s.isNotEmpty() && s != "255.255.255.255" && s !in out) {
                            out.add(s)
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        // An exception part-way through still returns the addresses gathered before it.
        return out
    }

    /**
     * Holds one discovery result. mac is empty and model falls back to "Epson Printer" when the
     * SDK supplies neither.
     */
    private data class FoundPrinter(val ip: String, val target: String, val mac: String, val model: String)
}
