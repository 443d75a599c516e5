/*
 * Checks StarPrinter's autoSwitchInterface option, in which a printer first opened over one
 * interface is opened again over another once the first is gone. Each test links one
 * StarPrinterDevice to both Bluetooth and USB through a StarLink whose map holds the address and
 * serial used in the settings. The tests open and close once, make the first interface fail, then
 * open, print and close a new StarPrinter. At the end the single printed line is compared.
 */
package com.starmicronics.stario10

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.UsbManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.bluetooth.RfcommStandIn
import standin.link.StarLink
import standin.printer.PrinterStandIn.State
import standin.printer.StarPrinterDevice
import standin.usb.UsbPrinterStandIn

/** Should every other interface fail, the auto-switch open ends with a LAN search. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StarHardware.RfcommShadow::class, StarHardware.UsbRequestShadow::class, StarHardware.UsbConnectionShadow::class])
class StarAutoSwitchInNamespaceTest {
    private val device = StarPrinterDevice("mC-Print3", State.ONLINE)

    /**
     * Opens and closes once, which stores the printer's identifiers, lets the interface fail, then
     * opens again and prints.
     */
    private fun reopensAndPrints(settings: StarConnectionSettings, interfaceFails: () -> Unit) {
        val context = RuntimeEnvironment.getApplication()
        // A separate instance that only opens and closes, so that the printer's identifiers are
        // stored before any interface fails.
        runBlocking { StarPrinter(settings, context).apply { openAsync().await(); closeAsync().await() } }
        // Runs between the two opens, after the identifiers are stored.
        interfaceFails()
        val printer = StarPrinter(settings, context)
        runBlocking {
            printer.openAsync().await()
            printer.printAsync("""[{"text": "Bord 7\n"}]""").await()
            printer.closeAsync().await()
        }
        // Only the second open printed, so exactly one line is expected.
        assertEquals(listOf("Bord 7"), device.lines())
    }

    @Test
    fun aPrinterOpenedOverUsbIsReopenedOverBluetoothByItsStoredIdentifierOnceItsCableIsOut() {
        val link = StarLink(device, mapOf("BtAdS" to "00:11:62:0C:1A:05", "UsSrN" to "2580012345"))
        // Kept as cable so that the lambda can remove this USB device; true grants the app
        // permission for it.
        val cable = StarHardware.attach(UsbPrinterStandIn("mC-Print3", 71, "2580012345", link), "/dev/bus/usb/001/004", true)
        StarHardware.attach(RfcommStandIn("00:11:62:0C:1A:05", "mC-Print3-1A05", link))
        reopensAndPrints(StarConnectionSettings(InterfaceType.Usb, "2580012345", autoSwitchInterface = true)) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager).removeUsbDevice(cable)
        }
    }

    @Test
    fun aPrinterOpenedOverBluetoothIsReopenedOverUsbByItsStoredSerialNumberOnceItIsNoLongerPaired() {
        val link = StarLink(device, mapOf("BtAdS" to "00:11:62:0C:1A:06", "UsSrN" to "2580012346"))
        StarHardware.attach(RfcommStandIn("00:11:62:0C:1A:06", "mC-Print3-1A06", link))
        reopensAndPrints(StarConnectionSettings(InterfaceType.Bluetooth, "00:11:62:0C:1A:06", autoSwitchInterface = true)) {
            // Clearing the bonded devices takes Bluetooth away, and the USB printer with the
            // stored serial is attached only after the first open.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
            StarHardware.attach(UsbPrinterStandIn("mC-Print3", 71, "2580012346", link), "/dev/bus/usb/001/005", true)
        }
    }
}
