package com.starmicronics.stario10.internal.rawport

import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.stardevicediscoverymanager.LanDiscoveryManager
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.IdentifierCodec
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.Validator
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/**
 * A TCP connection to a printer on the LAN: port 9100 carries print data and the replies, 9101 is
 * the status link. The identifier is an IPv4 address, or a MAC address that the UDP search turns
 * into one (subIdentifiers are searched for as well).
 */
internal class LanPort(
    identifier: String,
    private val port: Int = 9100,
    private val subIdentifiers: List<String>? = null,
) : AbstractRawPort(identifier) {

    /**
     * What the search told about the printer; set by discover for a MAC identifier, or by whoever
     * already knows it.
     */
    var nicInformation: NicInformation? = null

    /**
     * The printer's address once it is known. A second connection to the same printer (the
     * status link) takes it over and so needs no search of its own.
     */
    var printerAddress: InetAddress? = null

    private var channel: SocketChannel? = null

    /**
     * Set when the printer has closed the connection; the next write connects again first.
     */
    private var closedByPrinter = false
    private val buffer = ByteQueue<Byte>()

    override val interfaceType: InterfaceType
        get() = InterfaceType.Lan

    override val identifiers: List<String>
        get() = (listOf(identifier) + subIdentifiers.orEmpty() +
            listOfNotNull(nicInformation?.macAddress, nicInformation?.ipAddress)).distinct()

    fun host(): String = printerAddress?.hostAddress ?: nicInformation?.ipAddress ?: identifier

    override fun getIpAddress(): String? = channel?.socket()?.localAddress?.hostAddress

    override fun checkHostState() {
        if (!IdentifierCodec.isNetworkAvailable()) {
            throw StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.NetworkUnavailable.errorText,
                StarIO10ErrorCode.NetworkUnavailable
            ).also { Logger.newLogger(this).logInfo { Logger.formatError(it) } }
        }
    }

    override fun discover(timeoutInMilliseconds: Int) {
        // The address is looked up once; a reopen reuses it.
        if (printerAddress != null) {
            return
        }
        if (!Validator.isValidAddress(identifier)) {
            nicInformation = LanDiscoveryManager.findPrinter(
                (listOf(identifier) + subIdentifiers.orEmpty()).toMutableList(), timeoutInMilliseconds
            )
        }
        printerAddress = InetAddress.getByName(host())
    }

    /**
     * Connection attempts are repeated every 100 ms (a printer takes one connection at a time and
     * refuses others meanwhile) until one succeeds or the timeout has passed.
     */
    override fun connect(timeoutInMilliseconds: Int) {
        val stopwatch = Stopwatch()
        val address = InetSocketAddress(
            printerAddress ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                .also { Logger.newLogger(this).logInfo { DeviceMissingLog(it) } },
            port
        )
        while (true) {
            val remaining = timeoutInMilliseconds - stopwatch.elapsed().toInt()
            if (remaining <= 0) {
                throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)
                    .also { Logger.newLogger(this).logInfo { OpenFailedLog(it) } }
            }
            val attempt = SocketChannel.open()
            try {
                attempt.socket().connect(address, remaining)
                attempt.socket().tcpNoDelay = true
                attempt.configureBlocking(false)
                channel = attempt
                closedByPrinter = false
                return
            } catch (e: IOException) {
                attempt.close()
            }
            Thread.sleep(100)
        }
    }

    override fun disconnect() {
        try {
            channel?.close()
        } catch (e: IOException) {
        } finally {
            channel = null
            buffer.clear()
        }
    }

    /**
     * A printer that closed the connection is connected to again (within the timeout) before the
     * data goes out. The timeout bounds the whole write: data the printer does not take in time
     * fails the write.
     */
    override fun writeInternal(data: List<Byte>, timeoutInMilliseconds: Int) {
        val stopwatch = Stopwatch()
        readIncoming()
        if (closedByPrinter) {
            disconnect()
            connect(timeoutInMilliseconds)
        }
        val channel = this.channel
            ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                .also { Logger.newLogger(this).logInfo { WriteSocketMissingLog(it) } }
        val bytes = ByteBuffer.wrap(data.toByteArray())
        try {
            while (bytes.hasRemaining()) {
                if (channel.write(bytes) == 0) {
                    if (timeoutInMilliseconds < stopwatch.elapsed()) {
                        throw IOException("write timed out")
                    }
                    Thread.sleep(10)
                }
            }
            Logger.newLogger(this).logInfo { WrittenChunkLog(data.toByteArray()) }
        } catch (e: IOException) {
            throw StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.errorText)
                .also { Logger.newLogger(this).logInfo { WriteFailedLog(it) } }
        }
    }

    /**
     * Moves what has arrived into the buffer without waiting. An end of stream marks the
     * connection as closed by the printer.
     */
    private fun readIncoming() {
        val channel = this.channel
            ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                .also { Logger.newLogger(this).logInfo { ReadSocketMissingLog(it) } }
        val readBuffer = ByteBuffer.allocate(10 * 1024)
        try {
            while (true) {
                val count = channel.read(readBuffer)
                if (count < 0) {
                    closedByPrinter = true
                }
                if (count <= 0) {
                    break
                }
                val received = readBuffer.array().copyOf(readBuffer.position())
                buffer.append(received.toList())
                Logger.newLogger(this).logInfo { ReceivedDataLog(received) }
                readBuffer.clear()
            }
        } catch (e: IOException) {
            closedByPrinter = true
        }
    }

    override fun readUpTo(size: Int): List<Byte> {
        if (buffer.size() < size) {
            readIncoming()
        }
        return buffer.take(size)
    }

    override fun readChunk(size: Int): List<Byte> = readUpTo(size)

    override fun readRange(range: Range<Int>): List<Byte> {
        if (buffer.size() < range.upper) {
            readIncoming()
        }
        return buffer.take(range)
    }
}
