/*
 * Calls EscPosPrint.sendRaw and EpsonPrint.sdkInfo through the console of a launched activity. The
 * tests check that raw bytes arrive unchanged at a PrinterStandIn, that empty data and an
 * unreachable port are rejected with their own codes, and that sdkInfo lists model constants.
 */
package dk.galvefen.admin

import android.util.Base64
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.printer.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class EscPosPrintTest {
    /**
     * JUnit creates a new instance for each test, so each test launches its own activity.
     */
    private val console = AppStart.reactContext(AppStart.launch()).jsConsole!!

    @Test
    fun sendRawDeliversTheBytesToThePrinter() {
        PrinterStandIn("127.0.0.1", 0, PrinterStandIn.State.ONLINE).use { printer ->
            val port = printer.start()
            // ISO_8859_1 maps each character to one byte. The leading ESC @ yields no line, and
            // the trailing GS V bytes show up as the cut marker.
            val data = "\u001b@Bord 4\n2 x Frikadeller\n\u001dVA\u0003".toByteArray(Charsets.ISO_8859_1)
            // NO_WRAP keeps line breaks out of the JSON string.
            val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
            assertEquals("resolve EscPosPrint.sendRaw true",
                console.call("""EscPosPrint.sendRaw ["127.0.0.1", $port, "$base64", 2000]"""))
            assertEquals(listOf("Bord 4", "2 x Frikadeller", "--- cut ---"), printer.lines())
            // Beyond the decoded lines, the bytes must match exactly.
            assertTrue(data.contentEquals(printer.received()))
        }
    }

    @Test
    fun emptyDataIsRejectedAndAClosedPortFailsAfterThreeAttempts() {
        assertEquals("""reject EscPosPrint.sendRaw {"code":"ESCPOS_DATA","message":"Tomt printdata."}""",
            console.call("""EscPosPrint.sendRaw ["127.0.0.1", 9100, "", 2000]"""))
        // Binds a free port and closes it at once, leaving a port with nothing listening.
        val closed = ServerSocket(0).use { it.localPort }
        // Three attempts with two 1.5 s gaps take at least 3 s, whatever timeout is passed.
        val started = System.nanoTime()
        assertEquals("reject EscPosPrint.sendRaw {\"code\":\"ESCPOS_CONNECT\",\"message\":" +
            "\"Kunne ikke forbinde til printeren. Tjek at den er tændt og på samme netværk.\"}",
            console.call("""EscPosPrint.sendRaw ["127.0.0.1", $closed, "AQID", 500]"""))
        // Three attempts with 1.5 s between them.
        assertTrue(System.nanoTime() - started >= 3_000_000_000L)
    }

    @Test
    fun sdkInfoListsTheSdkModelNames() {
        val reply = console.call("EpsonPrint.sdkInfo []")
        assertTrue(reply, reply.startsWith("""resolve EpsonPrint.sdkInfo {"models":["""))
        // Only these three names must be present; others may appear as well.
        listOf("TM_M30", "TM_T20", "TM_T88").forEach { assertTrue(it, reply.contains("\"$it\"")) }
    }
}
