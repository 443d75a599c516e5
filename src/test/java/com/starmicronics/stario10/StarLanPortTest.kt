package com.starmicronics.stario10

import com.starmicronics.stario10.internal.PortRegistry
import com.starmicronics.stario10.internal.commandparser.EmulationStatusParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.printerport.BufferedStatusPort
import com.starmicronics.stario10.internal.printerport.EscPosLanPort
import com.starmicronics.stario10.internal.rawport.LanPort
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn
import standin.printer.StarLanStandIn
import standin.printer.StarPrinterDevice

/** A loopback address of this test run's own, so that runs side by side do not meet on 9100. */
internal fun starTestAddress(n: Int) = "127.${ProcessHandle.current().pid() % 200 + 20}.$n.${(System.nanoTime() % 200 + 20)}"

/**
 * Int.toByte keeps the low eight bits, so 0x86 becomes -122, and values above 0x7F can be written
 * as they appear in a byte dump.
 */
private fun bytes(vararg values: Int) = values.map { it.toByte() }

@RunWith(RobolectricTestRunner::class)
class StarLanPortTest {
    @Test
    fun asbStatusBitsAreDecodedAfterLeadingBytes() {
        // Header 23h (nine bytes), header 2 with the LAN length block, printer status 1 (drawer,
        // offline, cover), 4 (near end, end) and 6 (ETB counter 9), then a ":B" block of one byte.
        val frame = bytes(0x23, 0x86, 0x2C, 0, 0, 0x0C, 0, 0x22, 0, 0, 8) + "01:B".toByteArray().toList() + bytes(0, 1, 0x42, 0x3B)
        // The parser must step over the two bytes before the header; the range from a full parse
        // still ends at data.size, the end of the frame.
        val data = bytes(0x00, 0x0A) + frame
        val parser = EmulationStatusParser(StarPrinterEmulation.StarPRNT)
        // Without the last three bytes the closing ':B' block is cut short, so the parser reports
        // Incomplete instead of a status.
        assertEquals(ParseState.Incomplete, parser.parse(data, data.size - 3).state)
        assertEquals(data.size, parser.parse(data, data.size).range.upper)
        with(parser.status) {
            assertTrue(hasError && coverOpen && drawerOpenCloseSignal && paperEmpty && paperNearEmpty)
            assertEquals(9, detailInternal.completionState())
        }
        // payload holds only the data of the ':B' block, the single byte 0x42, without its
        // framing.
        assertEquals(bytes(0x42), parser.payload)

        val clear = EmulationStatusParser(StarPrinterEmulation.StarLine)
        // A status with no expanded data after a leading byte: the range ends where the status does.
        val clearResult = clear.parse(bytes(0x00, 0x23, 0x06, 0, 0, 0, 0, 0, 0x02, 0), 10)
        assertEquals(ParseState.Success, clearResult.state)
        assertEquals(10, clearResult.range.upper)
        with(clear.status) {
            assertFalse(hasError || coverOpen || drawerOpenCloseSignal || paperEmpty || paperNearEmpty)
            assertEquals(1, detailInternal.completionState())
        }
        // A byte with bit 4 set and bit 0 clear is no ASB header.
        assertEquals(ParseState.Incomplete, EmulationStatusParser(StarPrinterEmulation.StarPRNT).parse(bytes(0x32, 0x06, 0, 0, 0, 0, 0, 0, 0), 9).state)
    }

    @Test
    fun openingWhereNoPrinterListensFailsOnceTheTimeoutHasPassed() {
        val port = LanPort(starTestAddress(1))
        val started = System.nanoTime()
        // The open timeout is 400 ms, and nothing listens on this fresh loopback address.
        val e = assertThrows(StarIO10CommunicationException::class.java) { port.open(400) }
        assertEquals("Open failed.", e.message)
        // Dividing the elapsed nanoseconds by 1,000,000 gives milliseconds. A value of at least
        // 400 shows the failure does not come before the timeout has passed.
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 400)
        assertFalse(port.isOpened)
    }

    @Test
    fun aConnectionThePrinterClosedIsOpenedAgainForTheNextWrite() {
        val address = starTestAddress(2)
        StarLanStandIn(StarPrinterDevice("TSP143IV (STR-001)", PrinterStandIn.State.ONLINE), address).start().use { printer ->
            val port = LanPort(address).apply { open(2000) }
            port.write("first\n".toByteArray().toList(), 1000)
            waitFor { printer.device().lines() == listOf("first") }
            printer.dropConnections()
            // The pause lets the dropped connection reach the port before the next write, so that
            // write meets a closed link.
            Thread.sleep(200)
            // This write succeeds only if the port notices the closed connection and connects
            // again.
            port.write("second\n".toByteArray().toList(), 1000)
            waitFor { printer.device().lines() == listOf("first", "second") }
            port.close()
        }
    }

    @Test
    fun dataThePrinterDoesNotTakeFailsTheWriteAtItsTimeout() {
        val address = starTestAddress(3)
        ServerSocket().use { server ->
            server.bind(InetSocketAddress(InetAddress.getByName(address), 9100))
            // The server socket is bound but never accepts. The connection still completes through
            // the listen backlog, yet nothing reads from it.
            val port = LanPort(address).apply { open(2000) }
            // 32 shl 20 is 33,554,432 bytes of spaces, more than the unread connection takes in,
            // so the write is still blocked when its 300 ms timeout passes.
            val e = assertThrows(StarIO10CommunicationException::class.java) { port.write(List(32 shl 20) { 0x20 }, 300) }
            assertEquals("Write failed.", e.message)
            port.close()
        }
    }

    @Test
    fun aTargetThatIsOpenIsNotOpenedAgainWhicheverRegisteredPortHoldsIt() {
        val addresses = listOf(starTestAddress(4), starTestAddress(5))
        val printers = addresses.map { ServerSocket().apply { bind(InetSocketAddress(InetAddress.getByName(it), 9100)) } }
        val context = RuntimeEnvironment.getApplication()
        // Both targets are opened through the registry, which keeps each open port.
        val ports = addresses.map { PortRegistry.openPort(InterfaceType.Lan, it, 2000, context) }
        // Opening a target again while a registered port holds it waits the 1000 ms and then
        // throws TimeoutException instead of returning a second port.
        assertThrows(TimeoutException::class.java) { PortRegistry.openPort(InterfaceType.Lan, addresses[1], 1000, context) }
        // Each port is closed and also removed from the registry, so the registry no longer holds
        // these targets.
        ports.forEach { it.close(); PortRegistry.removePort(it) }
        printers.forEach { it.close() }
    }

    @Test
    fun aStatusLinkThatDoesNotAnswerIsClosedOnceItsRequestFails() {
        val address = starTestAddress(6)
        // Port 9100 takes the print data and 9101 the status link. Neither socket ever writes
        // anything back.
        val printer = ServerSocket().apply { bind(InetSocketAddress(InetAddress.getByName(address), 9100)) }
        val statusLink = ServerSocket().apply { bind(InetSocketAddress(InetAddress.getByName(address), 9101)) }
        val accepted = CopyOnWriteArrayList<Socket>()
        // Accepts status connections on a daemon thread. Once the socket is closed at the end,
        // accept throws, and runCatching ends the loop quietly.
        thread(isDaemon = true) { runCatching { while (true) accepted += statusLink.accept() } }
        val raw = LanPort(address).apply { open(2000) }
        // Both status port types wrap the same raw port, and each makes its own status connection
        // to 9101.
        for (port in listOf(BufferedStatusPort(raw, false), EscPosLanPort(raw))) {
            // Nothing answers, so each getStatus fails after its 300 ms timeout.
            assertThrows(StarIO10CommunicationException::class.java) { port.getStatus(300) }
        }
        // At least two links are expected, one for each status port.
        waitFor { accepted.size >= 2 }
        // Each status connection was closed: its request is followed by the end of the stream.
        accepted.forEach { it.use { link -> link.soTimeout = 2000; link.getInputStream().readAllBytes() } }
        raw.close()
        listOf(printer, statusLink).forEach { it.close() }
    }
}

/**
 * Polls every 20 ms and fails with "timed out" once five seconds (5,000,000,000 ns) have passed. A
 * condition that already holds returns at once.
 */
internal fun waitFor(condition: () -> Boolean) {
    val deadline = System.nanoTime() + 5_000_000_000
    while (!condition()) {
        assertTrue("timed out", System.nanoTime() < deadline)
        Thread.sleep(20)
    }
}
