package example

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.PrinterStandIn
import standin.printer.StarLanStandIn
import standin.printer.StarPrinterDevice

/**
 * The README's Star SDK example. Under Robolectric, which plays the phone, it starts the Star
 * printer stand-in (in the run's own network namespace, on all its addresses), opens it at
 * 127.0.0.1 as a LAN printer (the model is detected from the stand-in's answers), prints a command
 * document, reads the status and closes.
 */
object StarLanExample {
    @JvmStatic
    fun main(args: Array<String>) = runOnPhone(Phone::class.java)

    @RunWith(RobolectricTestRunner::class)
    class Phone {
        @Test
        fun run() {
            val device = StarPrinterDevice("TSP143IV (STR-001)", PrinterStandIn.State.ONLINE)
            device.onPrinted { println("| $it") }
            StarLanStandIn(device, "0.0.0.0").start().use {
                val settings = StarConnectionSettings(InterfaceType.Lan, "127.0.0.1")
                val printer = StarPrinter(settings, RuntimeEnvironment.getApplication())
                runBlocking {
                    printer.openAsync().await()
                    println("opened: ${printer.information?.model}, ${printer.information?.emulation}")
                    printer.printAsync("""[{"bold": true}, {"text": "Bord 7\n"}, {"bold": false}, {"text": "Total 123,50 kr\n"}, {"cut": "partial"}]""").await()
                    println("status: ${printer.getStatusAsync().await()}")
                    printer.closeAsync().await()
                }
            }
        }
    }
}
