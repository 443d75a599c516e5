/*
 * Scans port 9100 from the app's console and expects exactly one hit: NETNS_PRINTER on veth-app at
 * netIndex 0. The host's own address on the same /24 must not appear, even though it is part of
 * the scanned range.
 */
package dk.galvefen.admin

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs inside .ci/netns: this host is 10.77.0.1/24, the printer stand-in $NETNS_PRINTER. */
@RunWith(RobolectricTestRunner::class)
class EscPosScanInNamespaceTest {
    @Test
    fun scanFindsThePrinterOnTheLocalSubnetButNotThisHost() {
        val console = AppStart.reactContext(AppStart.launch()).jsConsole!!
        val printer = System.getenv("NETNS_PRINTER")
        assertEquals("""resolve EscPosPrint.scan [{"ipAddress":"$printer","iface":"veth-app","netIndex":0}]""",
            console.call("EscPosPrint.scan [9100, 300]"))
    }
}
