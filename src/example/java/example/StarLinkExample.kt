package example

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarHardware
import com.starmicronics.stario10.StarPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.bluetooth.RfcommStandIn
import standin.link.StarLink
import standin.printer.PrinterStandIn
import standin.printer.StarPrinterDevice
import standin.usb.UsbPrinterStandIn

/**
 * The README's Star example over Bluetooth, BLE and USB. Under Robolectric, whose shadows play the
 * phone's Bluetooth and USB hardware, it attaches the Star printer stand-in as a bonded Bluetooth
 * printer, a paired BLE printer, a USB printer and then a USB accessory, and on each opens it (the
 * model is detected from the device's name, advertisement or USB product), prints a command
 * document, reads the status and closes.
 */
object StarLinkExample {
    @JvmStatic
    fun main(args: Array<String>) = runOnPhone(Phone::class.java)

    @RunWith(RobolectricTestRunner::class)
    @Config(shadows = [StarHardware.RfcommShadow::class, StarHardware.UsbRequestShadow::class, StarHardware.UsbConnectionShadow::class, StarHardware.UsbManagerShadow::class])
    class Phone {
        private fun printOn(link: String, interfaceType: InterfaceType, identifier: String) {
            val printer = StarPrinter(StarConnectionSettings(interfaceType, identifier), RuntimeEnvironment.getApplication())
            runBlocking {
                printer.openAsync().await()
                println("$link $identifier opened: ${printer.information?.model}, ${printer.information?.emulation}")
                printer.printAsync("""[{"bold": true}, {"text": "Bord 7 ($link)\n"}, {"bold": false}, {"cut": "partial"}]""").await()
                println("status: ${printer.getStatusAsync().await()}")
                printer.closeAsync().await()
            }
        }

        @Test
        fun run() {
            val device = StarPrinterDevice("mC-Label2", PrinterStandIn.State.ONLINE)
            device.onPrinted { println("| $it") }
            val link = StarLink(device, emptyMap())
            StarHardware.attach(RfcommStandIn("00:11:62:0D:00:01", "mC-Label2-0001", link))
            printOn("Bluetooth", InterfaceType.Bluetooth, "00:11:62:0D:00:01")
            StarHardware.blePrinter("00:11:62:0D:00:02", "mC-Label2", true, link)
            printOn("BLE", InterfaceType.BluetoothLE, "00:11:62:0D:00:02")
            val usbPrinter = UsbPrinterStandIn("mC-Label2", 29, "2580000003", link)
            StarHardware.attach(usbPrinter, "/dev/bus/usb/001/002", true)
            printOn("USB", InterfaceType.Usb, "2580000003")
            StarHardware.attachAccessory(usbPrinter, true)
            printOn("USB accessory", InterfaceType.Usb, "2580000003")
        }
    }
}
