/*
 * Checks that a USB-configured StarPrinter can open, print and read its status in two ways: with
 * the printer attached as a USB device, and with the phone acting as the printer's accessory. It
 * also checks that both ways fail with UsbUnavailable when the user's permission is withheld. Each
 * test first attaches usbPrinter through StarHardware and then drives printer. The serial given to
 * StarConnectionSettings is the same one given to UsbPrinterStandIn.
 */
package com.starmicronics.stario10

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.link.StarLink
import standin.printer.PrinterStandIn.State
import standin.printer.StarPrinterDevice
import standin.usb.UsbPrinterStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StarHardware.RfcommShadow::class, StarHardware.UsbRequestShadow::class, StarHardware.UsbConnectionShadow::class, StarHardware.UsbManagerShadow::class])
class StarUsbTest {
    private val device = StarPrinterDevice("mC-Print3", State.ONLINE)
    private val usbPrinter = UsbPrinterStandIn("mC-Print3", 71, "2580012345", StarLink(device, emptyMap()))
    private val printer = StarPrinter(StarConnectionSettings(InterfaceType.Usb, "2580012345"), RuntimeEnvironment.getApplication())

    /**
     * Both success tests share this helper. It hands StarHardware the printer, its device, the
     * expected model mC_Print3, the state COVER_OPEN and a selector for the coverOpen field, which
     * is checked against that state.
     */
    private fun openPrintReadTheStatusAndClose() = StarHardware.openPrintReadTheStatusAndClose(
        printer, device, StarPrinterModel.mC_Print3, State.COVER_OPEN) { it.coverOpen }

    @Test
    fun opensAnAttachedPrinterPrintsAndReadsTheStatus() {
        // The final true grants permission. The device path differs from the one in the failing
        // test.
        StarHardware.attach(usbPrinter, "/dev/bus/usb/001/002", true)
        openPrintReadTheStatusAndClose()
    }

    @Test
    fun opensThePrinterWhoseAccessoryThePhoneIsPrintsAndReadsTheStatus() {
        StarHardware.attachAccessory(usbPrinter, true)
        openPrintReadTheStatusAndClose()
    }

    @Test
    fun withoutTheUsersPermissionTheOpenFailsAsUsbUnavailable() {
        // Passing false withholds permission. Apart from the device path, that is the only
        // difference from the success case.
        StarHardware.attach(usbPrinter, "/dev/bus/usb/001/003", false)
        val device = assertThrows(StarIO10IllegalHostDeviceStateException::class.java) { runBlocking { printer.openAsync().await() } }
        assertEquals(StarIO10ErrorCode.UsbUnavailable, device.errorCode)
        // The same printer object is opened again after the first open failed, and it is expected
        // to fail with the same code rather than a state error.
        StarHardware.attachAccessory(usbPrinter, false)
        val accessory = assertThrows(StarIO10IllegalHostDeviceStateException::class.java) { runBlocking { printer.openAsync().await() } }
        assertEquals(StarIO10ErrorCode.UsbUnavailable, accessory.errorCode)
    }
}
