/*
 * Wraps a classic Bluetooth RFCOMM link to a printer as a raw port. discover resolves the
 * identifier to a BluetoothDevice once, connect opens a socket on that device, and the read and
 * write methods move bytes over that socket. Callers must run discover before connect, because
 * connect fails with an unknown-state error when no device has been resolved, and they must
 * connect before any write or read. Incoming bytes are pulled from the socket into a shared
 * ByteQueue only when a read asks for more than the queue holds. disconnect closes the streams and
 * the socket and empties that queue.
 */
package com.starmicronics.stario10.internal.rawport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.BluetoothDiscovery
import com.starmicronics.stario10.internal.util.AddressNormalizer
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.Stopwatch
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class BluetoothRawPort(identifier: String) : AbstractRawPort(identifier) {
    override val interfaceType: InterfaceType
        get() = InterfaceType.Bluetooth

    /**
     * Lists the constructor identifier first. Once a device is known, it adds the device name if
     * non-empty and then the normalized address. Before discover it holds only the identifier.
     */
    override val identifiers: List<String>
        get() {
            val ids = mutableListOf(identifier)
            device?.let { knownDevice ->
                val mac = AddressNormalizer.normalize(knownDevice.address)
                val name: String? = knownDevice.name
                if (!name.isNullOrEmpty()) ids.add(name)
                ids.add(mac)
            }
            return ids
        }

    private var device: BluetoothDevice? = null
    private var socket: BluetoothSocket? = null
    /**
     * Holds bytes received but not yet consumed. readUpTo and readChunk remove bytes from its
     * front, while readRange only looks at them.
     */
    private val buffer = ByteQueue<Byte>()
    /**
     * Throws a not-found exception, and logs it, when discovery has no match for the identifier.
     */
    private fun lookupDevice(identifier: String): BluetoothDevice {
        return BluetoothDiscovery.findDeviceByIdentifier(identifier)
            ?: throw StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.errorText)
                .also { Logger.newLogger(this).logInfo { DeviceNotFoundLog(it) } }
    }

    /**
     * The timeout is not used here. A device already resolved is kept, so repeated calls do no new
     * lookup.
     */
    override fun discover(timeout: Int) {
        if (device == null) {
            device = lookupDevice(identifier)
        }
    }

    override fun checkHostState() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A null adapter, meaning the host has no Bluetooth, also fails this check because its
        // state reads as null.
        if (adapter?.state != BluetoothAdapter.STATE_ON) {
            throw StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.BluetoothUnavailable.errorText,
                StarIO10ErrorCode.BluetoothUnavailable
            )
                .also { Logger.newLogger(this).logInfo { BluetoothUnavailableLog(it) } }
        }
    }

    override fun connect(timeout: Int) {
        val timer = Stopwatch()
        timer.start()

        val device = this.device
            ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                .also { Logger.newLogger(this).logInfo { DeviceMissingLog(it) } }

        // Retries until a socket connects or the timeout elapses. A connect that fails before the
        // deadline is followed by a fresh attempt after 10 ms, so the caller sees only OpenFailed,
        // and only at the deadline. For example, with timeout 3000 and attempts that each fail
        // after about 1000 ms, roughly three tries run before the watcher closes the last one.
        while (true) {
            // This uses the standard Serial Port Profile UUID. Each try takes a socket of its own,
            // since a failed try closes its socket.
            val connectAttempt = device.createInsecureRfcommSocketToServiceRecord(sppUuid)
            var canceled = false
            val job = SupervisorJob()
            val scope = CoroutineScope(Dispatchers.Default + job)
            // Connect in the background; closing the socket aborts a pending connect on timeout.
            scope.launch {
                try {
                    connectAttempt.connect()
                    socket = connectAttempt
                } catch (e: Exception) {
                    connectAttempt.close()
                }
                job.complete()
            }

            // Polls every 10 ms. Once the elapsed time passes the timeout, the socket is closed,
            // which makes the pending connect throw. The coroutine then closes the socket and
            // completes the job, and this loop exits.
            while (job.isActive) {
                if (timeout < timer.elapsed()) {
                    connectAttempt.close()
                    canceled = true
                }
                Thread.sleep(10)
            }

            if (socket != null) {
                return
            }

            if (canceled) {
                socket = null
                throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)
                    .also { Logger.newLogger(this).logInfo { OpenFailedLog(it) } }
            }
            Thread.sleep(10)
        }
    }

    /**
     * Close errors are ignored. The finally block always drops the socket and discards buffered
     * bytes, so a later connect starts from an empty state.
     */
    override fun disconnect() {
        try {
            socket?.outputStream?.close()
            socket?.inputStream?.close()
            socket?.close()
        } catch (e: IOException) {
        } finally {
            socket = null
            buffer.clear()
        }
    }

    override fun writeInternal(data: List<Byte>, timeout: Int) {
        val timeoutStopwatch = Stopwatch()
        timeoutStopwatch.start()

        val socket = this.socket
            ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                .also { Logger.newLogger(this).logInfo { WriteSocketMissingLog(it) } }

        try {
            val bytes = data.toByteArray()
            // Sends the data in slices of at most 1024 bytes. For example, 2500 bytes go out as
            // 1024, 1024 and 452. Slices already sent stay sent if the deadline passes partway
            // through.
            val chunkSize = 1024
            var offset = 0
            while (offset < data.size) {
                val remaining = data.size - offset
                val currentChunkSize = if (remaining < chunkSize) remaining else chunkSize
                val chunk = bytes.copyOfRange(offset, offset + currentChunkSize)
                socket.outputStream.write(chunk, 0, currentChunkSize)
                Logger.newLogger(this).logInfo { WrittenChunkLog(chunk) }
                // The deadline is checked only after a slice is written, so a blocking write is
                // not interrupted. Any failure, including this timeout, is rethrown as the same
                // WriteFailed communication error.
                if (timeoutStopwatch.elapsed().toInt() > timeout) {
                    throw StarIO10Exception("")
                }
                offset += currentChunkSize
            }
        } catch (e: Exception) {
            throw StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.errorText)
                .also { Logger.newLogger(this).logInfo { WriteFailedLog(it) } }
        }
    }

    private fun readIncoming() {
        val socket = this.socket
            ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                .also { Logger.newLogger(this).logInfo { ReadSocketMissingLog(it) } }

        val bufferSize = 10 * 1024
        val readBuffer = ByteArray(bufferSize)
        try {
            // Checking available() first keeps the read from blocking. With nothing pending, the
            // method returns without adding bytes. One call reads at most 10240 bytes.
            val available = socket.inputStream.available()
            if (available >= 1) {
                val bytesRead = socket.inputStream.read(readBuffer, 0, bufferSize)
                if (bytesRead >= 0) {
                    val bytesReadList = readBuffer.toList().subList(0, bytesRead)
                    buffer.append(bytesReadList)
                    Logger.newLogger(this).logInfo { ReceivedDataLog(readBuffer) }
                }
            }
        } catch (e: IOException) {
            // A broken link (the printer disconnected) fails the read.
            throw StarIO10CommunicationException(StarIO10ErrorMessage.ReadFailed.errorText)
                .also { Logger.newLogger(this).logInfo { Logger.formatError(it) } }
        }
    }

    /**
     * Reads from the socket at most once, so the result can be shorter than size or empty. take
     * removes up to size bytes from the front of the queue.
     */
    override fun readUpTo(size: Int): List<Byte> {
        if (buffer.size() < size) {
            readIncoming()
        }
        return buffer.take(size)
    }

    override fun readChunk(size: Int): List<Byte> {
        if (buffer.size() < size) {
            readIncoming()
        }
        // Taken, as available() and discard() expect of every raw port.
        return buffer.take(size)
    }

    /**
     * Refills once when the queue holds fewer than range.upper bytes, then returns that range
     * without removing it.
     */
    override fun readRange(range: Range<Int>): List<Byte> {
        if (buffer.size() < range.upper) {
            readIncoming()
        }
        return buffer.peekRange(range)
    }

    companion object {
        private const val SPP_UUID_STRING = "00001101-0000-1000-8000-00805F9B34FB"
        private val sppUuid = UUID.fromString(SPP_UUID_STRING)
    }
}
