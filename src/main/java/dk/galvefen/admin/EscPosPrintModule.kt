/*
 * Exposes two promise-based React Native methods. Each starts a plain background thread so the JS
 * call returns at once. Printing decodes base64 data and makes up to three connect attempts. It
 * then writes and flushes, half-closes the socket, drains any reply and resolves; each failure
 * stage rejects with its own code (ESCPOS_DATA, ESCPOS_CONNECT, ESCPOS_SEND). Scanning collects up
 * to three private /24 subnets, first from the active network and then from all up interfaces. It
 * fans connect probes for every host out to a fixed thread pool and returns the hosts that
 * answered, sorted by subnet and host.
 */
package dk.galvefen.admin

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Sender rå ESC/POS-bytes (base64) til en netværksprinter over TCP og kan
 * finde printere på de lokale IPv4-undernet.
 */
class EscPosPrintModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "EscPosPrint"

    @ReactMethod
    fun sendRaw(
        ip: String,
        port: Int,
        base64: String,
        connectTimeoutMs: Int,
        promise: Promise,
    ) {
        // The promise is settled from this new thread, not from the calling one.
        Thread { sendRawBlocking(ip, port, base64, connectTimeoutMs, promise) }.start()
    }

    private fun sendRawBlocking(
        ip: String,
        port: Int,
        base64: String,
        connectTimeoutMs: Int,
        promise: Promise,
    ) {
        val bytes = try {
            // A malformed string makes decode throw, which becomes an ESCPOS_DATA rejection; input
            // that decodes to zero bytes is rejected separately just below.
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            promise.reject("ESCPOS_DATA", "Ugyldigt printdata (base64): ${e.message}")
            return
        }
        if (bytes.isEmpty()) {
            promise.reject("ESCPOS_DATA", "Tomt printdata.")
            return
        }

        // Op til tre forbindelsesforsøg med 1,5 s pause imellem.
        var lastError = ""
        var socket: Socket? = null
        // Each attempt uses a new Socket, and a failed one is closed before the next try. With a
        // 2000 ms timeout the worst case is three timeouts plus two 1.5 s pauses, about 9 s,
        // before ESCPOS_CONNECT.
        for (attempt in 1..3) {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(ip, port), connectTimeoutMs)
                socket = s
                break
            } catch (e: Exception) {
                try { s.close() } catch (_: Exception) {}
                // Only the last attempt's message is kept, so a timeout followed by a refused
                // connection reports the refusal text.
                lastError = if (e is SocketTimeoutException)
                    "Printeren svarede ikke (timeout). Tjek IP-adressen og netværket."
                else
                    "Kunne ikke forbinde til printeren. Tjek at den er tændt og på samme netværk."
                if (attempt < 3) {
                    // An interrupt during the pause is swallowed, so the remaining attempts still
                    // run; no pause follows the third attempt.
                    try { Thread.sleep(1500L) } catch (_: InterruptedException) {}
                }
            }
        }

        if (socket == null) {
            promise.reject("ESCPOS_CONNECT", lastError)
            return
        }

        try {
            // Bounds each read in the drain loop to 3 s. The resulting SocketTimeoutException is
            // an IOException, caught by the inner catch, so a printer that never replies still
            // resolves true.
            socket.soTimeout = 3000
            socket.getOutputStream().apply {
                write(bytes)
                flush()
            }
            // Signalér at alt er sendt.
            try { socket.shutdownOutput() } catch (_: Exception) {}
            // Læs et eventuelt svar til EOF eller timeout, inden forbindelsen lukkes;
            // en læsefejl tæller ikke som fejl ved afsendelsen.
            try {
                val input = socket.getInputStream()
                val buf = ByteArray(256)
                // Reads until the printer closes its side (read returns -1) or 3 s pass without
                // data; the bytes read are discarded.
                while (input.read(buf) != -1) { /* læs til EOF eller timeout */ }
            } catch (_: IOException) {
            }
            // Reached only after write and flush succeeded; a failure in either jumps to the
            // ESCPOS_SEND rejection instead.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ESCPOS_SEND", "Kunne ikke sende hele printet til printeren.")
        } finally {
            // Runs on every path after a successful connect, rejection included.
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Prøver at forbinde til [port] på alle værter i op til tre lokale /24-undernet
     * og returnerer de adresser, der svarer.
     */
    @ReactMethod
    fun scan(port: Int, connectTimeoutMs: Int, promise: Promise) {
        Thread { scanBlocking(port, connectTimeoutMs, promise) }.start()
    }

    /**
     * One entry per distinct /24 prefix; selfIp is the device's own address in it, used later to
     * skip probing itself.
     */
    private data class LocalNet(
        val selfIp: String,      // f.eks. 192.168.1.42
        val prefix24: String,    // f.eks. 192.168.1
        val iface: String,       // f.eks. wlan0
    )

    // Kun private adresser: RFC1918 (10/8, 172.16/12, 192.168/16) og CGNAT (100.64/10).
    private fun isScannable(address: Inet4Address): Boolean {
        val octets = address.address.map { it.toInt() and 0xFF }
        if (octets.size != 4) return false
        return when (octets[0]) {
            10 -> true
            172 -> octets[1] in 16..31
            192 -> octets[1] == 168
            100 -> octets[1] in 64..127  // CGNAT 100.64.0.0/10
            else -> false
        }
    }

    private fun localNets(): List<LocalNet> {
        // Insertion order is kept, so subnets of the active network come first and get the lowest
        // netIndex values.
        val out = LinkedHashMap<String, LocalNet>() // nøglet på /24-præfikset

        fun add(selfIp: String, iface: String) {
            if (selfIp.isEmpty()) return
            val prefix = selfIp.substringBeforeLast('.') // "192.168.0"
            if (prefix == selfIp) return // intet punktum i adressen
            // The first address and interface name seen for a prefix win; another address in the
            // same /24 on a different interface is ignored.
            out.putIfAbsent(prefix, LocalNet(selfIp, prefix, iface))
        }

        // Først adresserne på det aktive netværk.
        try {
            // Any exception while querying the active network is swallowed, and the interface
            // enumeration below still runs.
            val cm = reactContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
                as? android.net.ConnectivityManager
            val network = cm?.activeNetwork
            val lp = network?.let { cm.getLinkProperties(it) }
            lp?.linkAddresses?.forEach { la ->
                val addr = la.address
                if (addr is Inet4Address && isScannable(addr)) {
                    add(addr.hostAddress ?: "", lp.interfaceName ?: "")
                }
            }
        } catch (_: Exception) {
        }

        // Derefter alle aktive netværksinterfaces undtagen loopback.
        try {
            // Prefixes already added from the active network are skipped by the map key, so this
            // pass only adds other subnets.
            NetworkInterface.getNetworkInterfaces()?.toList()?.forEach { ni ->
                if (!ni.isUp || ni.isLoopback) return@forEach
                for (ia in Collections.list(ni.inetAddresses)) {
                    if (ia is Inet4Address && isScannable(ia)) {
                        add(ia.hostAddress ?: "", ni.name ?: "")
                    }
                }
            }
        } catch (_: Exception) {
        }
        // Keeps the first MAX_SUBNETS prefixes in insertion order; with four private subnets, the
        // last one found is dropped.
        return out.values.take(MAX_SUBNETS)
    }

    private fun scanBlocking(port: Int, connectTimeoutMs: Int, promise: Promise) {
        val nets = localNets()
        if (nets.isEmpty()) {
            promise.reject("ESCPOS_SCAN", "Ingen netværksforbindelse fundet. Tjek WiFi/LAN.")
            return
        }
        // Timeout pr. vært begrænses til 100–2000 ms.
        val timeout = connectTimeoutMs.coerceIn(100, 2000)

        // Own addresses from all selected subnets are excluded, so the device never lists itself
        // even if it listens on the port.
        val ownAddresses = nets.map { it.selfIp }.toHashSet()
        // Synchronized because pool threads add to it concurrently; it is read only after the wait
        // for the pool.
        val hits = Collections.synchronizedList(ArrayList<Triple<Int, Int, LocalNet>>())
        // One subnet gets 64 threads, two get 128, and three reach the 192 cap.
        val pool = Executors.newFixedThreadPool(
            minOf(MAX_THREADS, nets.size * THREADS_PER_SUBNET),
        )
        try {
            nets.forEachIndexed { netIndex, net ->
                for (host in 1..254) {
                    val ip = "${net.prefix24}.$host"
                    if (ip in ownAddresses) continue // egen adresse springes over
                    // A probe only checks whether the TCP connect succeeds; no data is sent, and
                    // the socket is closed right away.
                    pool.execute {
                        val s = Socket()
                        try {
                            s.connect(InetSocketAddress(ip, port), timeout)
                            hits.add(Triple(netIndex, host, net))
                        } catch (_: Exception) {
                            // intet svar på denne adresse
                        } finally {
                            try { s.close() } catch (_: Exception) {}
                        }
                    }
                }
            }
        } finally {
            // Queued probes still run, but no new ones are accepted; in finally, so this also
            // happens if submitting throws.
            pool.shutdown()
        }
        try {
            // Waits up to 60 s. An interrupt or the timeout ends the wait, and the hits gathered
            // so far are returned.
            pool.awaitTermination(60, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
        }

        val arr = Arguments.createArray()
        hits.sortedWith(compareBy({ it.first }, { it.second })).forEach { (netIndex, host, net) ->
            arr.pushMap(
                Arguments.createMap().apply {
                    putString("ipAddress", "${net.prefix24}.$host")
                    putString("iface", net.iface)
                    putInt("netIndex", netIndex)
                }
            )
        }
        // Resolves with an empty array when no host answers; only the lack of any subnet rejects.
        promise.resolve(arr)
    }

    companion object {
        private const val THREADS_PER_SUBNET = 64
        private const val MAX_THREADS = 192
        private const val MAX_SUBNETS = 3
    }
}
