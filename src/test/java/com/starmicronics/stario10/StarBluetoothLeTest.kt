/*
 * Tests StarPrinter over Bluetooth LE, using peripherals that StarHardware.blePrinter registers
 * with Robolectric's Bluetooth shadows. All of them print into one StarPrinterDevice. peripheral()
 * builds such a printer: by default its manufacturerData is a Star advertisement for mC-Label2,
 * and acknowledges decides, write by write, whether a write is taken and acknowledged. The tests
 * cover open, print and status, a lost acknowledgement, an unpaired printer, and which advertisers
 * discovery reports.
 */
package com.starmicronics.stario10

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.ble.BlePeripheralStandIn
import standin.link.StarLink
import standin.printer.PrinterStandIn.State
import standin.printer.StarPrinterDevice

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StarHardware.RfcommShadow::class, StarHardware.UsbRequestShadow::class, StarHardware.UsbConnectionShadow::class])
class StarBluetoothLeTest {
    private val device = StarPrinterDevice("mC-Label2", State.ONLINE)

    private fun peripheral(address: String, paired: Boolean, manufacturerData: ByteArray = BlePeripheralStandIn.starManufacturerData(true, false, 0, "mC-Label2"),
                           acknowledges: () -> Boolean = { true }) =
        StarHardware.blePrinter(address, "mC-Label2", paired, StarLink(device, emptyMap()), manufacturerData, acknowledges)

    @Test
    fun opensDetectsTheModelPrintsAndReadsTheStatus() {
        peripheral("00:11:62:0B:1E:01", true)
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.BluetoothLE, "0011620B1E01"), RuntimeEnvironment.getApplication())
        StarHardware.openPrintReadTheStatusAndClose(printer, device, StarPrinterModel.mC_Label2, State.COVER_OPEN) { it.coverOpen }
    }

    @Test
    fun aWriteThePrinterNeverAcknowledgesFailsAndTheNextWriteGoesOut() {
        val unacknowledged = AtomicInteger()
        // The counter drops one acknowledgement when set to 1: getAndSet(0) returns 1, so that
        // write goes unacknowledged, and the counter is reset to 0, so the following write is
        // acknowledged again.
        peripheral("00:11:62:0B:1E:06", true) { unacknowledged.getAndSet(0) == 0 }
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.BluetoothLE, "0011620B1E06"), RuntimeEnvironment.getApplication())
        // Bounds the wait for the acknowledgement that never comes.
        printer.printTimeout = 1000
        runBlocking {
            printer.openAsync().await()
            unacknowledged.set(1)
            // The unacknowledged write throws, and its data never reaches the device; only the
            // next write is printed.
            assertThrows(StarIO10Exception::class.java) { runBlocking { printer.printRawDataAsync("Lost\n".toByteArray().toList()).await() } }
            printer.printRawDataAsync("Raw line\n".toByteArray().toList()).await()
            printer.closeAsync().await()
        }
        assertEquals(listOf("Raw line"), device.lines())
    }

    @Test
    fun anUnpairedPrinterRefusesItsNotificationsAndTheOpenFailsAsNotPaired() {
        peripheral("00:11:62:0B:1E:02", false)
        // Here the identifier is given with colons, while the other tests use the 12-digit form.
        val printer = StarPrinter(StarConnectionSettings(InterfaceType.BluetoothLE, "00:11:62:0B:1E:02"), RuntimeEnvironment.getApplication())
        val e = assertThrows(StarIO10IllegalHostDeviceStateException::class.java) { runBlocking { printer.openAsync().await() } }
        assertEquals(StarIO10ErrorCode.BluetoothLeDeviceIsNotPaired, e.errorCode)
    }

    @Test
    fun discoveryReportsTheAdvertisingPrintersWithThePrintService() {
        peripheral("00:11:62:0B:1E:03", true)
        peripheral("00:11:62:0B:1E:04", true, BlePeripheralStandIn.starManufacturerData(false, true, 1, "mC-Label2"))
        // Arbitrary bytes followed by the model name, not built by starManufacturerData.
        peripheral("00:11:62:0B:1E:05", true, byteArrayOf(0x4C, 0x00, 0x01, 0x00) + "mC-Label2".toByteArray())
        val found = StarHardware.discover(InterfaceType.BluetoothLE)
        // Of the three advertisers, only the first, built with the default flags, is reported.
        assertEquals(listOf("0011620B1E03"), found.map { it.connectionSettings.identifier })
        // single() also fails if more than one printer was found.
        assertEquals(StarPrinterModel.mC_Label2, found.single().information?.model)
    }
}
