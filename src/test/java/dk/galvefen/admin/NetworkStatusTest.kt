/*
 * Checks NetworkStatus through the console and the ConnectivityManager shadow. getStatus maps the
 * active network's capabilities to connected, validated, captivePortal and transport. The callback
 * NetworkStatus registered emits NETWORK_STATUS_CHANGED only when that mapped state differs from
 * the last one reported. Events are captured by pointing console.out at a buffer before any call.
 */
package dk.galvefen.admin

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.JsConsole
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkStatusTest {
    /**
     * Builds capabilities from one transport and any number of capability flags.
     */
    private fun caps(transport: Int, vararg capabilities: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also { nc ->
            shadowOf(nc).addTransportType(transport)
            capabilities.forEach { shadowOf(nc).addCapability(it) }
        }

    @Test
    fun getStatusReportsTheActiveNetworkAndChangesAreEmittedOncePerState() {
        val console = AppStart.reactContext(AppStart.launch()).jsConsole!!
        val events = ByteArrayOutputStream()
        // Autoflush makes each printed event land in the buffer immediately.
        console.out = PrintStream(events, true)
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val wifi = caps(NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Wi-Fi with internet and validated is set before getStatus, and getStatus's reply becomes
        // the baseline for later events.
        shadowOf(cm).setNetworkCapabilities(network, wifi)

        assertEquals(
            """resolve NetworkStatus.getStatus {"connected":true,"validated":true,"captivePortal":false,"transport":"wifi"}""",
            console.call("NetworkStatus.getStatus []"))

        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onCapabilitiesChanged(network, wifi) // the state getStatus returned: no event
        val portal = caps(NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        callback.onCapabilitiesChanged(network, portal)
        // The same portal state twice must yield a single event.
        callback.onCapabilitiesChanged(network, portal)
        // Capabilities are cleared before onLost, so the reported state is connected false with
        // transport none.
        shadowOf(cm).setNetworkCapabilities(network, null)
        callback.onLost(network)

        // Exactly two events are expected, portal then lost; the baseline repeat and the duplicate
        // portal emit nothing.
        assertEquals(listOf(
            """event NETWORK_STATUS_CHANGED {"connected":true,"validated":false,"captivePortal":true,"transport":"wifi"}""",
            """event NETWORK_STATUS_CHANGED {"connected":false,"validated":false,"captivePortal":false,"transport":"none"}"""),
            events.toString().lines().filter { it.isNotEmpty() })
    }
}
