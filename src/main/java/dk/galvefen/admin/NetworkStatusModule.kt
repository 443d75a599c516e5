/*
 * Keeps JS informed about the device's default network. A callback is registered on initialize and
 * removed on invalidate. It feeds every connectivity change into one emit path, which reduces the
 * capabilities to a signature string and drops events whose signature matches the last one.
 * Availability, loss and unavailability re-query the active network; capability changes use the
 * capabilities passed in. getStatus returns the same map on demand and records its signature, so a
 * following callback with that state is not emitted.
 */
package dk.galvefen.admin

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Reports network state changes to JS.
 *
 * Emits "NETWORK_STATUS_CHANGED" with { connected, validated, captivePortal,
 * transport } whenever the effective connectivity state changes (deduplicated,
 * so repeated callbacks with the same state don't reach JS).
 */
class NetworkStatusModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val EVENT_NAME = "NETWORK_STATUS_CHANGED"
    }

    /**
     * Looked up on each access, not cached; when it is null no callback is registered and every
     * reported state is "none".
     */
    private val connectivityManager: ConnectivityManager?
        get() = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Non-null only while registered; it also stops a second registration.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Null until the first state is seen, so the first state always passes the duplicate check.
     */
    private var lastSignature: String? = null

    override fun getName(): String = "NetworkStatus"

    override fun initialize() {
        super.initialize()
        registerCallback()
    }

    override fun invalidate() {
        unregisterCallback()
        super.invalidate()
    }

    private fun registerCallback() {
        if (networkCallback != null) return
        val cm = connectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = emitCurrentState()
            // After a loss the active network may be null, giving null capabilities and the
            // all-false "none" state.
            override fun onLost(network: Network) = emitCurrentState()
            override fun onUnavailable() = emitCurrentState()
            // Uses the capabilities delivered with the callback instead of querying the active
            // network again.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                emitState(caps)
        }
        try {
            // Only the system default network is tracked, so changes on other networks trigger no
            // events.
            cm.registerDefaultNetworkCallback(callback)
            // Set only after registration succeeds, so unregisterCallback never tries to undo a
            // failed registration.
            networkCallback = callback
        } catch (_: SecurityException) {
            // Without the callback no events are emitted; getStatus() still works.
        }
    }

    private fun unregisterCallback() {
        val callback = networkCallback ?: return
        // Cleared before the unregister call, so a later registerCallback is not blocked even if
        // that call fails.
        networkCallback = null
        try {
            connectivityManager?.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
            // Callback is no longer registered — nothing to undo.
        }
    }

    private fun currentCapabilities(): NetworkCapabilities? {
        val cm = connectivityManager ?: return null
        val network = cm.activeNetwork ?: return null
        return cm.getNetworkCapabilities(network)
    }

    private fun buildState(caps: NetworkCapabilities?): WritableMap {
        // Missing capabilities count as false for all three flags.
        val connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val captivePortal = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
        return Arguments.createMap().apply {
            putBoolean("connected", connected)
            putBoolean("validated", validated)
            putBoolean("captivePortal", captivePortal)
            putString("transport", transportName(caps))
        }
    }

    /**
     * The order settles ties: a network reporting both Wi-Fi and cellular transport counts as
     * "wifi".
     */
    private fun transportName(caps: NetworkCapabilities?): String = when {
        caps == null -> "none"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }

    /**
     * Flattens the same fields as buildState into one string, e.g. "true|true|false|wifi" or
     * "false|false|false|none".
     */
    private fun signatureOf(caps: NetworkCapabilities?): String {
        val connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val captive = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
        return "$connected|$validated|$captive|${transportName(caps)}"
    }

    private fun emitCurrentState() = emitState(currentCapabilities())

    private fun emitState(caps: NetworkCapabilities?) {
        val signature = signatureOf(caps)
        // Repeated callbacks with unchanged flags and transport stop here.
        if (signature == lastSignature) return
        // Updated before the instance check, so a change seen while no React instance is active is
        // recorded and not emitted later.
        lastSignature = signature
        if (!reactContext.hasActiveReactInstance()) return
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, buildState(caps))
        } catch (_: RuntimeException) {
            // JS context not ready or being torn down — safe to drop this event.
        }
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        try {
            val caps = currentCapabilities()
            // Records the reported state, so the next callback emits only if the state differs
            // from what JS just received.
            lastSignature = signatureOf(caps)
            promise.resolve(buildState(caps))
        } catch (e: Exception) {
            promise.reject("NETWORK_STATUS_FAILED", e.message, e)
        }
    }

    // Required by NativeEventEmitter.
    @ReactMethod fun addListener(eventName: String) {}
    /**
     * Both are no-ops; events are emitted whatever the listener count is.
     */
    @ReactMethod fun removeListeners(count: Int) {}
}
