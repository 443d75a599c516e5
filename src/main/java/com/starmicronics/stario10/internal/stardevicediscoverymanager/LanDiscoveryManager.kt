/*
 * Finds Star printers on the local network by sending UDP probe packets to port 22222 and parsing
 * the replies into NicInformation. Both entry points, the instance search and the companion's
 * findPrinter, call launchSearch. launchSearch starts one sendSearchPackets loop per IPv4
 * interface, aimed at that subnet's broadcast address and an optional unicast address. Each loop
 * resends probes and listens in 500 ms rounds until the shared CancellationToken is cancelled,
 * passing accepted replies to a SearchListener. onSearchFinished fires only after every loop has
 * ended, so a search finishes only through cancellation or failure.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.CommandBytes
import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.extension.subnetMaskOf
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.findByExModelName
import com.starmicronics.stario10.internal.printerspec.findByModelName
import com.starmicronics.stario10.internal.printerspec.getEmulation
import com.starmicronics.stario10.internal.printerspec.getMinimumRsVersion
import com.starmicronics.stario10.internal.printerspec.isDetectModelByExModelName
import com.starmicronics.stario10.internal.util.AddressNormalizer
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.IdentifierCodec
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.Validator

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * LAN discovery manager: checks that a network exists, then reports each answering printer as a
 * StarPrinter whose connection identifier is its MAC address.
 */
internal class LanDiscoveryManager(context: Context) : StarDeviceDiscoveryManagerImpl(context) {

    private var localAddress: String? = null

    /**
     * Throws StarIO10IllegalHostDeviceStateException with the NetworkUnavailable code when
     * IdentifierCodec reports no network, and logs the error before throwing.
     */
    override fun checkAvailability() {
        // Check if network is available

        if (!IdentifierCodec.isNetworkAvailable()) {
            val networkUnavailableException =
                StarIO10IllegalHostDeviceStateException(StarIO10ErrorMessage.NetworkUnavailable.errorText, StarIO10ErrorCode.NetworkUnavailable)
            Logger.newLogger(this).logInfo { Logger.formatError(networkUnavailableException) }

            throw networkUnavailableException
        }
    }

    /**
     * Holds the socket work, so findPrinter can be called without a manager instance while search
     * reuses the same launchSearch path.
     */
    companion object LanSearcher {
        /**
         * Length of each listening window after a round of probes; once it passes, the probes are
         * sent again.
         */
        private const val RESPONSE_TIMEOUT_MS = 500

        /**
         * Compares dot-separated numbers left to right. For example, "RS1.2" against a target
         * "RS1.10" gives [1,2] and [1,10], and 10 > 2 returns true. A null target returns false,
         * so a reply without a response version is dropped. If the shorter list matches on every
         * part, the result is true: threshold [1,2,3] against target [1,2] passes.
         */
        private fun isVersionAtLeast(
            thresholdVersion: String,
            targetVersion: String?
        ): Boolean {
            if (targetVersion == null) {
                return false
            }

            // Convert each part to integer
            val threshold = parseVersion(thresholdVersion)
            val target = parseVersion(targetVersion)

            // Size difference is accounted for by looping through the shortest length
            for (i in 0 until minOf(threshold.size, target.size)) {
                when {
                    target[i] > threshold[i] -> return true // Target version is newer
                    target[i] < threshold[i] -> return false // Threshold version is newer
                }
            }

            // All compared parts are equal, so the target is considered at least the threshold version.
            return true
        }

        // Helper to parse version string into an Int list
        private fun parseVersion(version: String): List<Int> {
            // Parts that are not integers are dropped instead of failing, so "1.a.3" becomes
            // [1,3], which shifts the later parts into earlier positions.
            return version.replace("RS", "") // Remove "RS" if it exists
                .split(".").mapNotNull { it.toIntOrNull() } // Convert each part to Int
        }

        /**
         * Sends printer search requests to each subnet.
         */
        private fun launchSearch(
            callback: SearchListener,
            cancellationToken: CancellationToken,
            remoteAddress: String? = null
        ) {
            // The scope is not tied to the caller, and launchSearch returns at once; all socket
            // work runs on the IO dispatcher.
            val job = SupervisorJob()
            val scope = CoroutineScope(Dispatchers.IO + job)

            scope.launch {
                try {
                    val searchDeferred: MutableList<Deferred<Unit>> = mutableListOf()

                    // Only IPv4 interfaces are probed; an interface without a host address string
                    // or a subnet mask is skipped.
                    for (address in IdentifierCodec.localAddresses()
                        .filterIsInstance<Inet4Address>()) {
                        try {
                            val localAddress = address.hostAddress ?: continue
                            val subnetMask = subnetMaskOf(address) ?: continue

                            val addresses: MutableList<String> = mutableListOf()

                            // The unicast address, when given, is probed on every interface, ahead
                            // of that interface's broadcast address.
                            if (remoteAddress != null) {
                                addresses.add(remoteAddress)
                            }

                            val broadcastAddress = computeBroadcastAddress(localAddress, subnetMask)
                            if (broadcastAddress != null) {
                                addresses.add(broadcastAddress)
                            }

                            // Skips an interface that has nothing to probe.
                            if (addresses.isEmpty()) {
                                continue
                            }

                            val deferred = async {
                                sendSearchPackets(
                                    addresses,
                                    callback,
                                    cancellationToken
                                )
                            }
                            searchDeferred.add(deferred)
                        } catch (e: StarIO10IllegalHostDeviceStateException) {
                            continue
                        }
                    }

                    // Each per-interface loop runs until cancellation, so this wait normally lasts
                    // until the token is cancelled.
                    for (deferred in searchDeferred) {
                        deferred.await()
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                // This line runs whether or not the block above threw, so listeners are always
                // told that the search ended once it leaves the try.
                callback.onSearchFinished()
            }
        }

        private fun sendSearchPackets(
            addresses: List<String>,
            callback: SearchListener,
            cancellationToken: CancellationToken
        ) {
            // One parser per interface loop; after each successful parse, its nicInformation holds
            // the printer that just answered.
            val parser = CommandParser()

            // Both probe versions are sent to every address, each followed by a 10 ms pause.
            val probeV4_0_0 = CommandBytes.encode(CommandBytes.Probe.V4_0_0)
            val probeV1_0_0 = CommandBytes.encode(CommandBytes.Probe.V1_0_0)

            // Initialize socket
            var destAddress: InetAddress
            // The socket is unbound, so it gets an ephemeral port, and replies to the probes come
            // back to it.
            val socket = DatagramSocket()

            val stopwatch = Stopwatch()
            // Start search
            do {
                // Each pass sends probes and then listens for one window. An exception while
                // sending, such as an address that cannot be resolved, jumps to the cancellation
                // check and starts a new pass.
                try {
                    // send packets
                    for (address in addresses) {
                        destAddress = InetAddress.getByName(address)

                        val packetV4_0_0 = DatagramPacket(
                            probeV4_0_0.toByteArray(),
                            probeV4_0_0.size,
                            destAddress,
                            22222
                        )
                        socket.send(packetV4_0_0)
                        Thread.sleep(10)

                        val packetV1_0_0 = DatagramPacket(
                            probeV1_0_0.toByteArray(),
                            probeV1_0_0.size,
                            destAddress,
                            22222
                        )
                        socket.send(packetV1_0_0)
                        Thread.sleep(10)
                    }

                    // Started after the last probe of the round, so the listening window is
                    // measured from the end of sending.
                    stopwatch.start()

                    do {
                        // A fresh 1024-byte buffer is used for each receive; a longer datagram is
                        // truncated to this size.
                        val responseBytes = ByteArray(1024)
                        val responsePacket = DatagramPacket(responseBytes, responseBytes.size)
                        // With a 10 ms timeout, receive gives up quickly, so the elapsed-time and
                        // cancellation checks run about every 10 ms even when nothing arrives.
                        socket.soTimeout = 10
                        // With RESPONSE_TIMEOUT_MS at 500, the first check after more than 500 ms
                        // ends the listening phase and starts a new round of probes.
                        if (RESPONSE_TIMEOUT_MS < stopwatch.elapsed() || cancellationToken.isCancelled) {
                            break
                        }
                        try {
                            socket.receive(responsePacket)

                            // receive response
                            val result =
                                parser.parse(
                                    responsePacket.data.toList(),
                                    responsePacket.length
                                )

                            // Results that are not Success are ignored, and the loop keeps
                            // listening.
                            if (result.state == ParseState.Success) {
                                // The model reported in the reply selects the minimum RS version.
                                // A printer whose response version is missing or lower is not
                                // passed to the listener.
                                val model =
                                    PrinterProfile.findByModelName(parser.nicInformation.deviceModel).model
                                val firmwareName = getMinimumRsVersion(model)
                                val isFirmwareSupported = isVersionAtLeast(
                                    firmwareName,
                                    parser.nicInformation.responseVersion
                                )

                                if (!isFirmwareSupported) {
                                    continue
                                }

                                // found printer
                                callback.onPrinterFound(parser.nicInformation)
                            }

                        } catch (e: Exception) {
                            // Receive timeouts and any failure while parsing or looking up the
                            // model land here, and listening continues until the window or the
                            // token ends it.
                            continue
                        }
                    } while (true)
                } catch (e: Exception) {
                    continue
                }
            } while (!cancellationToken.isCancelled)

            // Reached only after the token is cancelled.
            socket.close()
        }

        /**
         * Computes the broadcast address given an IP address and a subnet mask.
         */
        private fun computeBroadcastAddress(ipAddress: String, subnetMask: String): String? {
            if (!Validator.isValidAddress(ipAddress) || !Validator.isValidAddress(subnetMask)) {
                val exception =
                    StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }

                throw exception
            }

            val broadcastBytes = ByteArray(4)
            val ipBytes = ipAddress.split('.')
            val subnetBytes = subnetMask.split('.')

            for (i in 0 until 4) {
                // For a mask octet of 0, inv() gives -1, and OR with any octet stays -1, which
                // toByte turns into 255. For a mask octet of 255, inv() clears the low 8 bits, so
                // the address octet passes through unchanged.
                broadcastBytes[i] =
                    ipBytes[i].toInt().or(subnetBytes[i].toInt().inv()).toByte()
            }

            return InetAddress.getByAddress(broadcastBytes).hostAddress
        }

        /**
         * Finds the printer.
         * @param identifiers: printer identifiers
         * @param timeout: search time
         * @return NicInformation: printer information (If no printer is found, a StarIO10NotFoundException will occur)
         */
        @Throws(StarIO10NotFoundException::class)
        fun findPrinter(identifiers: MutableList<String>, timeout: Int): NicInformation {
            var result: NicInformation? = null
            // Set on a search thread and polled here; result is stored before the search ends.
            val completed = AtomicBoolean(false)
            val cancellationToken = CancellationToken()
            // The send loops stop only on cancellation, so this timeout is what bounds the whole
            // search when no printer matches.
            cancellationToken.cancelAfter(timeout)

            // The first identifier that passes address validation is also probed directly; if none
            // passes, only broadcasts are sent.
            val address = identifiers.firstOrNull { Validator.isValidAddress(it) }
            val normalizedIdentifiers = identifiers.map { AddressNormalizer.normalize(it) }

            launchSearch(object : SearchListener {
                override fun onPrinterFound(information: NicInformation) {
                    // If any identifier passes isFirstFoundDevice, the first reported printer is
                    // accepted whatever its MAC or IP. Otherwise a normalized identifier must
                    // equal the printer's MAC or IP address.
                    val containsFirstFoundDevice =
                        identifiers.any { StarDeviceDiscoveryManagerImpl.isFirstFoundDevice(it) }

                    // The elvis binds tighter than ==, so each identifier is compared with the MAC
                    // address or with "" when the MAC address is null.
                    val containsValidMacAddress =
                        normalizedIdentifiers.any { it == information.macAddress ?: "" }

                    val containsValidIpAddress =
                        normalizedIdentifiers.any { it == information.ipAddress ?: "" }

                    if (containsFirstFoundDevice || containsValidMacAddress || containsValidIpAddress) {
                        result = information

                        // Cancelling ends every send loop, which lets launchSearch call
                        // onSearchFinished and releases the wait below.
                        cancellationToken.cancel()
                    }

                }

                override fun onSearchFinished() {
                    completed.set(true)
                }
            }, cancellationToken, address)

            // Blocks the calling thread, polling every 10 ms until the search reports that it
            // finished.
            while (!completed.get()) {
                Thread.sleep(10)
            }

            val foundInformation = result
            // A null result means the token expired before any printer matched.
            if (foundInformation == null) {
                val exception =
                    StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorText)
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }

                throw exception
            }

            return foundInformation
        }
    }

    /**
     * Returns null when the reply lacks a MAC address or a model name, so such printers are never
     * reported.
     */
    private fun buildPrinter(nicInformation: NicInformation): StarPrinter? {
        val connectionIdentifier = nicInformation.macAddress ?: return null
        val connectionSettings =
            StarConnectionSettings(InterfaceType.Lan, connectionIdentifier)

        val printerInformation = StarPrinterInformation()
        printerInformation.nicInformation = nicInformation
        printerInformation.connectionIdentifier.macAddress = nicInformation.macAddress

        val model = nicInformation.deviceModel ?: return null
        var modelDetectionInformation = PrinterProfile.findByModelName(model)
        // For models detected by their extended model name the detailed name decides the
        // profile, and a printer lacking that name is not reported.
        if (modelDetectionInformation.model.isDetectModelByExModelName()) {
            val exModel = nicInformation.nameDetail ?: return null
            modelDetectionInformation = PrinterProfile.findByExModelName(exModel)
        }
        printerInformation.modelDetectionInformation = modelDetectionInformation
        printerInformation.model = modelDetectionInformation.model

        // Emulation is derived from the final model, so it must be set after any extended-name
        // lookup.
        printerInformation.emulation = printerInformation.model.getEmulation()

        return StarPrinter(printerInformation, connectionSettings, context)
    }

    override suspend fun search(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken) {
        // Callback calls are launched on the caller's coroutine context, not on the IO threads
        // where listener events arrive.
        val scope = CoroutineScope(coroutineContext)

        // This flag is set only after onDiscoveryFinished has run, and the polling loop below
        // keeps search suspended until then.
        var isFinished = false

        launchSearch(object : SearchListener {
            override fun onPrinterFound(information: NicInformation) {
                val printer = buildPrinter(information)
                if (printer == null) {
                    return
                }

                // No de-duplication happens here, so a printer that answers in several rounds is
                // passed to the callback each time.
                scope.launch {
                    callback.onPrinterFound(printer)
                }
            }

            override fun onSearchFinished() {
                scope.launch {
                    callback.onDiscoveryFinished()

                    isFinished = true
                }
            }
        }, cancellationToken, localAddress)

        while (!isFinished) {
            delay(10)
        }
    }

    /**
     * Links the send loops to both entry points. onPrinterFound can be called from several
     * interface loops at once.
     */
    interface SearchListener {
        fun onPrinterFound(information: NicInformation)
        fun onSearchFinished()
    }
}
