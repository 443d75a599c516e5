/*
 * Opens a USB connection to a located device and moves bytes over it using one asynchronous IN
 * request and one OUT request. discover() finds the device, connect() claims an interface and
 * initializes both requests, and disconnect() releases all of them. Writes are split into chunks,
 * and each chunk is queued and then awaited with requestWait. Reads are served from a byte queue,
 * which a background coroutine tops up with one IN transfer while the caller polls a volatile
 * flag. Both paths wait on the same connection, so each skips completions of the other request;
 * the call order is discover, connect, then reads and writes.
 */
package com.starmicronics.stario10.internal.rawport

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.extension.UsbDeviceNames
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.usb.UsbDeviceLocator
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.UsbDeviceChecker
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UsbRawPort(identifier: String, private val context: Context) : AbstractRawPort(identifier) {

    companion object {
        /**
         * Upper bound for each requestWait in receiveChunk; the timed Android overload throws a
         * TimeoutException when nothing completes in time, which ends the background read through
         * fillBuffer's catch.
         */
        private const val READ_TIMEOUT_MS = 300
        /**
         * Floor for the per-chunk wait in writeInternal, so a chunk still gets 100 ms after the
         * overall timeout is used up.
         */
        private const val MIN_TIMEOUT_MS = 100
        /**
         * Lower bound for an IN buffer; receiveChunk caps the other end at 2560 * 4 = 10240 bytes.
         */
        private const val MIN_READ_SIZE = 64
        /**
         * Writes go out in pieces of at most this size: 40000 bytes are sent as 16384, 16384 and
         * 7232.
         */
        private const val MAX_CHUNK_SIZE = 16384
    }

    /**
     * Set by discover(); cleared by disconnect() and by a failed connect().
     */
    var device: UsbDevice? = null
    /**
     * This and the request fields below are assigned only at the end of a successful connect().
     */
    private var usbInterface: UsbInterface? = null
    private var connection: UsbDeviceConnection? = null

    private var inRequest: UsbRequest? = null
    private var outRequest: UsbRequest? = null

    /**
     * True while no background read into the buffer queue is in progress
     */
    @Volatile
    private var readIdle: Boolean = true
    /**
     * Holds bytes received from the device but not yet taken by the read methods; disconnect()
     * empties it.
     */
    private val readBuffer: ByteQueue<Byte> = ByteQueue()

    override val interfaceType
        get() = InterfaceType.Usb

    /**
     * Returns at once when a device is already known; the locator is consulted only while device
     * is null.
     */
    override fun discover(timeout: Int) {
        if (device != null) {
            return
        }
        device = UsbDeviceLocator.find(identifier, context) ?: run {
            val e = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFoundCallClose.errorText)
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }

    }

    /**
     * Always starts with the identifier; the device name is added only once a device is known, and
     * the port numbers only when that name is non-null.
     */
    override val identifiers: List<String> get() {
        val identifiers = ArrayList<String>()

        identifiers.add(identifier)

        val deviceName = device?.deviceName
        val devicePortsNumber = device?.let { UsbDeviceNames.portNumbers(it) }

        deviceName?.let {
            identifiers.add(deviceName)

            devicePortsNumber?.let {
                identifiers.add(devicePortsNumber)
            }

        }

        return identifiers
    }

    /**
     * @note MUST call checkOpen() before!!!
     * @return true if any bytes were received
     */
    private fun drainBuffer(receiveBuffer: ByteBuffer) : Boolean {

        // After a completed UsbRequest, the buffer position equals the number of bytes the
        // transfer wrote.
        val byteCount = receiveBuffer.position()

        if (byteCount > 0) {
            // Copies only the first byteCount bytes of the backing array; the rest of the array is
            // unused space.
            val bytes = receiveBuffer.array().filterIndexed { index,_->  index < byteCount }.toByteArray()

            this.readBuffer.append(bytes.toList())

            Logger.newLogger(this).logInfo { "Read ${bytes.size} bytes" }
        }
        return byteCount > 0
    }

    /**
     * @note MUST call checkOpen() before!!!
     * @return true if any bytes were received
     */
    private fun receiveChunk(readSize: Int): Boolean {
        // A request for 10 bytes reads into a 64-byte buffer, and one for 20000 is capped at
        // 10240.
        val bufferSize = readSize.coerceIn(MIN_READ_SIZE, 2560 * 4)
        val receiveBuffer = ByteBuffer.wrap(ByteArray(bufferSize))

        checkOpen()
        val connection = this.connection!!
        val inRequest = this.inRequest!!
        val outRequest = this.outRequest!!

        // Set when queue throws IllegalStateException; the loop then takes the next IN completion
        // first and queues this buffer afterwards.
        var requeue = false

        try {
            // A false return becomes a plain Exception, which reaches the catch in fillBuffer.
            if (!inRequest.queue(receiveBuffer)) {
                throw Exception()
            }
        } catch (e: IllegalStateException) {
            requeue = true
        }

        while (true) {

            // Returns whichever request on this connection completes next, so an OUT completion
            // can show up here too.
            val receivedRequest = connection.requestWait(READ_TIMEOUT_MS.toLong())

            if (receivedRequest == inRequest)
            // Got data
            {
                // This completion is treated as the earlier transfer; the buffer is drained,
                // queued again, and the loop keeps waiting for its own result.
                if (requeue) {
                    drainBuffer(receiveBuffer)

                    if (!inRequest.queue(receiveBuffer)) {
                        throw Exception()
                    }
                    requeue = false
                } else
                    return drainBuffer(receiveBuffer)
            } else if (receivedRequest == outRequest) {
                // Completed write requests are ignored while reading
            } else {
                // Any other result, such as a request not owned by this port, is reported as an
                // unexpected state.
                val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                Logger.newLogger(this).logInfo { e.toString() }
                throw e
            }

        }
    }


    /**
     * Ensures readBuffer holds |required| bytes, reading more from the device when needed
     * @param required - number of bytes the queue should hold
     * This is blocking operation, an should be avoided in scope of main loop
     */
    private fun fillBuffer(required: Int) {
        // With required 100 and 30 bytes already queued, needed is 70 and one background read is
        // asked for 70 bytes.
        val needed = required - this.readBuffer.size()

        if (needed > 0) {
            // Only one background read runs at a time; a caller arriving while one is in flight
            // skips the launch and just waits for it.
            if (readIdle) {
                readIdle = false

                // Unblocking "request" for more data
                val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
                // A fresh scope is made on each call, and the blocking USB wait runs on the IO
                // dispatcher.
                scope.launch {
                    withContext(Dispatchers.IO) {
                        try {
                            // This makes a single receiveChunk call, so the queue can still hold
                            // fewer than required bytes when the wait ends. On failure, only the
                            // IN request is cancelled, and readIdle is still reset so later reads
                            // are not blocked forever.
                            receiveChunk(needed)
                        } catch (e: Exception) {
                            // Cancelling the IN request lets a later queue on it start over.
                            cancelRequests(true, false)
                        }
                        readIdle = true
                    }
                }
            }

            // The caller blocks here, polling every 10 ms, until the coroutine sets readIdle back
            // to true.
            if (!readIdle) {
                // Block until the background read has finished
                while (!readIdle) {
                    Thread.sleep(10)
                }
            }
        }
    }

    /**
     * This and readUpTo are identical; both fill toward size and leave trimming to ByteQueue.take.
     */
    override fun readChunk(size: Int): List<Byte> {
        this.fillBuffer(size)
        return this.readBuffer.take(size)
    }

    override fun readUpTo(size: Int): List<Byte> {
        this.fillBuffer(size)
        return this.readBuffer.take(size)
    }

    /**
     * Fills toward the range's upper bound, then lets the queue pick a count within the range.
     */
    override fun readRange(range: Range<Int>): List<Byte> {
        this.fillBuffer(range.upper)
        return this.readBuffer.take(range)
    }

    override fun writeInternal(data: List<Byte>, timeout: Int) {
        // Measures time across all chunks, so the timeout covers the whole write, not each chunk.
        val stopwatch = Stopwatch()
        stopwatch.start()

        this.checkOpen()
        val connection = this.connection!!
        val inRequest = this.inRequest!!
        val outRequest = this.outRequest!!

        var dataOffset = 0
        var chunkSize: Int
        var currentTimeout: Int
        var requeueNeeded: Boolean

        while (dataOffset < data.size) {

            val remainsSize = data.size - dataOffset

            chunkSize = if (MAX_CHUNK_SIZE < remainsSize) MAX_CHUNK_SIZE else remainsSize

            // With timeout 1000 and 950 ms already spent, this gives 50, which the floor below
            // raises to 100.
            currentTimeout = timeout - stopwatch.elapsed().toInt()

            if (currentTimeout < MIN_TIMEOUT_MS) {
                currentTimeout = MIN_TIMEOUT_MS
            }

            val bytes = data.subList(dataOffset, dataOffset + chunkSize).toByteArray()

            val sendBuffer = ByteBuffer.wrap(bytes)

            try
            {
                // Reset for each chunk; set when the OUT request is still busy, so the chunk is
                // queued again after that completion.
                requeueNeeded = false
                try
                {
                    if (!outRequest.queue(sendBuffer))
                    {
                        throw Exception()
                    }
                } catch (e: IllegalStateException)
                {
                    requeueNeeded = true
                }

                while (true)
                {
                    // Waits at most the remaining time; any completion of the IN request is
                    // skipped by the branch below.
                    val receivedRequest = connection.requestWait(currentTimeout.toLong())
                    if (receivedRequest == outRequest)
                    // Sent data
                    {
                        if (requeueNeeded)
                        {
                            if (!outRequest.queue(sendBuffer))
                            {
                                throw Exception()
                            }
                            requeueNeeded = false
                        }
                        else
                            break
                    } else if (receivedRequest == inRequest)
                    {
                        // Completed read requests are ignored while writing
                    }
                    else
                    {
                        val e = StarIO10UnknownException(
                            StarIO10ErrorMessage.describeUnexpectedState()
                        )
                        Logger.newLogger(this).logInfo { e.toString() }
                        throw e
                    }
                }

            } catch (e: Exception)
            {
                // Every failure in this chunk, including timeouts and unexpected states, cancels
                // only the OUT request and surfaces as WriteFailed; the original exception is not
                // kept.
                this.cancelRequests(false, true)
                val exception = StarIO10CommunicationException(
                    StarIO10ErrorMessage.WriteFailed.errorText
                )
                Logger.newLogger(this).logInfo { exception.toString() }
                throw exception
            }

            Logger.newLogger(this).logInfo { "Write ${bytes.size} bytes" }

            // Advanced only after the chunk's OUT completion, so a thrown chunk leaves no later
            // chunk sent.
            dataOffset += chunkSize
        }
    }

    /**
     * All four fields are set together by connect() and cleared together by disconnect(), so a
     * partial state means the port is not open.
     */
    private fun checkOpen() {
        if (this.device == null || this.connection == null || this.inRequest == null ||
            this.outRequest == null
        ) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    /**
     * Requires discover() to have set device; otherwise it fails before touching the USB service.
     */
    override fun connect(timeout: Int) {
        val device = this.device

        if (device == null) {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }

        // Kept outside the try, so that a failed open closes what it had opened.
        var connection: UsbDeviceConnection? = null
        var inRequest: UsbRequest? = null
        var outRequest: UsbRequest? = null
        try {
            val usbManager =
                this.context.getSystemService(Context.USB_SERVICE) as UsbManager

            val usbDeviceChecker = UsbDeviceChecker(context)

            // Access is checked before opening, so a missing permission gives UsbUnavailable
            // instead of OpenFailed.
            if (!usbDeviceChecker.isAccessible(device)) {
                throw StarIO10IllegalHostDeviceStateException(
                    StarIO10ErrorMessage.UsbUnavailable.errorText,
                    StarIO10ErrorCode.UsbUnavailable
                )
            }

            val openFailedException =
                StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)

            // A printer-class interface is preferred; only when none exists is the first HID or
            // CDC-data interface used.
            val usbInterface = (0 until device.interfaceCount).map {
                device.getInterface(it)
            }.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER } ?: (0 until device.interfaceCount).map {
                device.getInterface(it)
            }.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID || it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA } ?: throw openFailedException

            // openDevice may return null, which the next check turns into OpenFailed.
            connection = usbManager.openDevice(device)

            // Passing true to claimInterface lets Android detach a kernel driver that holds the
            // interface.
            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                throw openFailedException
            }

            // The first IN endpoint and the first OUT endpoint in endpoint order are used,
            // whatever their transfer type.
            val inEndpoint = (0 until usbInterface.endpointCount).map{
                usbInterface.getEndpoint(it)
            }.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: throw openFailedException

            val outEndpoint = (0 until usbInterface.endpointCount).map{
                usbInterface.getEndpoint(it)
            }.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: throw openFailedException



            inRequest = UsbRequest()
            if (!inRequest.initialize(connection, inEndpoint)) {
                throw openFailedException
            }

            outRequest = UsbRequest()
            if (!outRequest.initialize(connection, outEndpoint)) {
                throw openFailedException
            }

            // Fields change only after every step succeeded, so a failed connect leaves no
            // half-open state in them.
            this.usbInterface = usbInterface
            this.connection = connection
            this.device = device
            this.inRequest = inRequest
            this.outRequest = outRequest

        } catch (e: Exception) {
            // Closes whatever was opened and clears device, so discover() must run again before a
            // retry.
            inRequest?.close()
            outRequest?.close()
            connection?.close()
            this.device = null
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    override fun disconnect() {
        // The interface is released and the connection closed only while a device is set.
        if (this.device != null) {
            this.connection?.releaseInterface(this.usbInterface)
            this.connection?.close()
        }
        this.cancelRequests(true, true)
        this.inRequest?.close()
        this.outRequest?.close()
        // With device cleared, discover() must run again before the next connect().
        this.device = null
        this.connection = null
        this.inRequest = null
        this.outRequest = null
        this.readBuffer.clear()
    }

    /**
     * Each flag picks one request to cancel; a request that was never created is skipped.
     */
    private fun cancelRequests(cancelIn: Boolean, cancelOut: Boolean) {
        if(cancelIn)
            this.inRequest?.cancel()
        if(cancelOut)
            this.outRequest?.cancel()
    }

    /**
     * Only checks that the USB system service exists; it does not look at any device.
     */
    override fun checkHostState() {
        val usbManager: Any? =
            this.context.getSystemService(Context.USB_SERVICE)
        if (usbManager == null) {
            val e = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.errorText,
                StarIO10ErrorCode.UsbUnavailable
            )
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }
}
