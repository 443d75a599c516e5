package com.starmicronics.stario10.internal.rawport

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbDiscovery
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.Stopwatch
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Raw port over a USB accessory: the printer is the USB host and this device its accessory. The
 * accessory's file descriptor carries both directions; a background read fills the buffer queue
 * that the reads take from, as UsbRawPort's reads do.
 */
class UsbDirectRawPort internal constructor(identifier: String, private val context: Context) : AbstractRawPort(identifier) {

    companion object {
        private const val MAX_CHUNK_SIZE = 16384
    }

    var accessory: UsbAccessory? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var input: FileInputStream? = null
    private var output: FileOutputStream? = null
    private val readBuffer: ByteQueue<Byte> = ByteQueue()

    fun setDevice(accessory: UsbAccessory) {
        this.accessory = accessory
    }

    override val interfaceType: InterfaceType
        get() = InterfaceType.Usb

    /**
     * The given identifier first, then the accessory's model (its port name) once it is known.
     */
    override val identifiers: List<String>
        get() = listOf(identifier) + listOfNotNull(accessory?.model)

    override fun checkHostState() {
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            val e = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.UsbUnavailable.errorText,
                StarIO10ErrorCode.UsbUnavailable
            )
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    override fun discover(timeoutInMilliseconds: Int) {
        if (accessory != null) {
            return
        }
        accessory = UsbDiscovery.findAccessory(identifier, context) ?: run {
            val e = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFoundCallClose.errorText)
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    override fun connect(timeoutInMilliseconds: Int) {
        val accessory = this.accessory ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
        try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // Without the user's permission for the accessory it cannot be opened.
            if (!usbManager.hasPermission(accessory)) {
                throw StarIO10IllegalHostDeviceStateException(
                    StarIO10ErrorMessage.UsbUnavailable.errorText,
                    StarIO10ErrorCode.UsbUnavailable
                )
            }
            val descriptor = usbManager.openAccessory(accessory)
                ?: throw StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)
            val input = FileInputStream(descriptor.fileDescriptor)
            this.descriptor = descriptor
            this.input = input
            this.output = FileOutputStream(descriptor.fileDescriptor)
            startReading(input)
        } catch (e: Exception) {
            // As in UsbRawPort, the next open looks the accessory up again.
            this.accessory = null
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
    }

    /**
     * Reads until the port is closed. A read that has nothing to give returns less than one byte,
     * and is retried after 10 ms.
     */
    private fun startReading(input: FileInputStream) {
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            val chunk = ByteArray(MAX_CHUNK_SIZE)
            try {
                while (this@UsbDirectRawPort.input === input) {
                    val count = input.read(chunk)
                    if (count > 0) {
                        readBuffer.append(chunk.copyOf(count).toList())
                        Logger.newLogger(this@UsbDirectRawPort).logInfo { "Read $count bytes" }
                    } else {
                        Thread.sleep(10)
                    }
                }
            } catch (e: IOException) {
                // Closing the port ends the read
            }
        }
    }

    override fun writeInternal(data: List<Byte>, timeoutInMilliseconds: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        val output = this.output ?: run {
            val e = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
            Logger.newLogger(this).logInfo { e.toString() }
            throw e
        }
        try {
            // Pieces of at most 16384 bytes; the timeout is checked between them.
            data.chunked(MAX_CHUNK_SIZE).forEach { piece ->
                if (timeoutInMilliseconds < stopwatch.elapsed()) {
                    throw IOException()
                }
                output.write(piece.toByteArray())
                Logger.newLogger(this).logInfo { "Write ${piece.size} bytes" }
            }
            output.flush()
        } catch (e: IOException) {
            val exception = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.errorText)
            Logger.newLogger(this).logInfo { exception.toString() }
            throw exception
        }
    }

    override fun readChunk(size: Int): List<Byte> = readBuffer.take(size)

    override fun readUpTo(size: Int): List<Byte> = readBuffer.take(size)

    override fun readRange(range: Range<Int>): List<Byte> = readBuffer.take(range)

    override fun disconnect() {
        val descriptor = this.descriptor
        // Cleared first, so the background read stops at its next pass.
        this.input = null
        this.output = null
        this.descriptor = null
        this.accessory = null
        try {
            descriptor?.close()
        } catch (e: IOException) {
        }
        readBuffer.clear()
    }
}
