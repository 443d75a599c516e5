package example

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/** Runs an example's Robolectric class, which plays the phone, and exits 0 when it succeeded. */
fun runOnPhone(phone: Class<*>) {
    val result = JUnitCore().run(phone)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
