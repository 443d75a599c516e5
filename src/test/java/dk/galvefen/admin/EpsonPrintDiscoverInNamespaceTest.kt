/*
 * Runs EpsonPrint.discover twice in one test. The first run, with veth-app up, expects exactly one
 * TM-T20III at NETNS_PRINTER with a well-formed MAC. The second run, with veth-app down and only
 * an empty veth pair up, expects an empty list.
 */
package dk.galvefen.admin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * EpsonPrint.discover inside the namespace that .ci/netns makes: the printer stand-in answers at
 * $NETNS_PRINTER on the /24 of veth-app.
 */
@RunWith(RobolectricTestRunner::class)
class EpsonPrintDiscoverInNamespaceTest {
    /**
     * Each call launches a fresh activity and sends one console line. The reply is JsConsole's
     * outcome text, such as "resolve Module.method value".
     */
    private fun call(line: String) = AppStart.reactContext(AppStart.launch()).jsConsole!!.call(line)

    /**
     * Runs ip with the test's stdio and fails unless it exits 0, so the test needs rights to
     * change links.
     */
    private fun ip(vararg args: String) =
        assertEquals(0, ProcessBuilder(listOf("ip") + args).inheritIO().start().waitFor())

    @Test fun discoverFindsThePrinterAndNothingOnANetWithoutOne() {
        // Dots are escaped so the address matches literally inside the regex below.
        val printer = System.getenv("NETNS_PRINTER").replace(".", "\\.")
        val found = call("EpsonPrint.discover [3000]")
        assertTrue(found, found.matches(Regex("resolve EpsonPrint.discover \\[\\{\"ipAddress\":\"$printer\"," +
            "\"target\":\"TCP:$printer\",\"macAddress\":\"([0-9A-F]{2}:){5}[0-9A-F]{2}\",\"model\":\"TM-T20III\"}]")))
        // The printer's net goes down; a /24 of its own without a printer is up.
        ip("link", "add", "gf-empty", "type", "veth", "peer", "name", "gf-empty-end")
        try {
            // "broadcast +" derives the broadcast address from the prefix, here 10.78.0.255.
            ip("addr", "add", "10.78.0.1/24", "broadcast", "+", "dev", "gf-empty")
            ip("link", "set", "gf-empty", "up")
            ip("link", "set", "gf-empty-end", "up")
            ip("link", "set", "veth-app", "down")
            assertEquals("resolve EpsonPrint.discover []", call("EpsonPrint.discover [2000]"))
        } finally {
            // Restores veth-app even if an assertion failed. Deleting gf-empty also removes its
            // peer gf-empty-end.
            ip("link", "set", "veth-app", "up")
            ip("link", "del", "gf-empty")
        }
    }
}
