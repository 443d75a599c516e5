/*
 * Decodes printer status replies whose header byte carries the reply length, with an optional
 * expanded block that can hold a payload. parse tries each start offset through parseAt. parseAt
 * checks the header, waits for enough bytes, extracts any payload after a ':' 'B' marker and
 * decodes the status bytes into a StarPrinterStatus. A successful parseAt stores status and
 * payload in fields, which getStatus and getPayload then return; calling either before any success
 * throws. Subclasses decide through isComplete whether only the first offset is tried.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.ByteBits
import java.math.BigInteger

internal abstract class StatusParser internal constructor(private val emulation: StarPrinterEmulation) :
    Parser {

    /**
     * A header byte has bit 0 set and bits 4 and 7 clear (the ASB header 1).
     */
    private fun isStatusByte(value: Byte): Boolean {
        return ByteBits(value).isSet(ByteBits.bit0()) && !ByteBits(value).isSet(ByteBits.bit4()) &&
            !ByteBits(value).isSet(ByteBits.bit7())
    }

    /**
     * Packs bits 6,5,3,2,1 into a 5-bit count. Bits 4 and 0 are the fixed header bits. Example:
     * 0x0F has bits 3,2,1 set, giving (0x0E shr 1) = 7.
     */
    private fun extractLength(value: Byte): Int {
        return (((ByteBits(value).masked(ByteBits.bit6()).intValue() or ByteBits(value).masked(ByteBits.bit5()).intValue()) shr 2) or
            (ByteBits(value).masked(ByteBits.bit3()).intValue() shr 1) or
            (ByteBits(value).masked(ByteBits.bit2()).intValue() shr 1) or
            (ByteBits(value).masked(ByteBits.bit1()).intValue() shr 1))
    }

    /**
     * Each byte is read only if the slice reaches it, so a short reply leaves later fields at
     * their StarPrinterStatus defaults; index 8 is never read.
     */
    private fun decodeStatus(data: List<Byte>): StarPrinterStatus {
        val status = StarPrinterStatus()
        if (2 <= data.size) {
            // Packs bits 5,3,2,1 into a 4-bit value: bit 5 moves to bit 3 and the others shift
            // down one. Example: 0x2A (bits 5,3,1) gives 0x08 or 0x04 or 0x01 = 13.
            status.detailInternal.setByte1Value(
                ((ByteBits(data[1]).masked(ByteBits.bit5()).intValue()) shr 2) or
                    (ByteBits(data[1]).masked(ByteBits.bit3()).intValue() shr 1) or
                    (ByteBits(data[1]).masked(ByteBits.bit2()).intValue() shr 1) or
                    (ByteBits(data[1]).masked(ByteBits.bit1()).intValue() shr 1)
            )
        }
        if (3 <= data.size) {
            status.coverOpen = ByteBits(data[2]).isSet(ByteBits.bit5())
            status.hasError = ByteBits(data[2]).isSet(ByteBits.bit3())
            status.drawerOpenCloseSignal = ByteBits(data[2]).isSet(ByteBits.bit2())
        }

        if (4 <= data.size) {
            status.detailInternal.setByte3Bit6(ByteBits(data[3]).isSet(ByteBits.bit6()))
            status.detailInternal.setByte3Bit5(ByteBits(data[3]).isSet(ByteBits.bit5()))
            status.detailInternal.setByte3Bit3(ByteBits(data[3]).isSet(ByteBits.bit3()))
            // The bit that holds this flag depends on emulation: bit 2 under StarGraphic, bit 1
            // for every other emulation.
            status.detailInternal.setByte3Bit2Or1(
                if (this.emulation == StarPrinterEmulation.StarGraphic) {
                    ByteBits(data[3]).isSet(ByteBits.bit2())
                } else {
                    ByteBits(data[3]).isSet(ByteBits.bit1())
                }
            )
        }
        if (5 <= data.size) {
            status.detailInternal.setByte4Bit6(ByteBits(data[4]).isSet(ByteBits.bit6()))
            status.detailInternal.setByte4Bit3(ByteBits(data[4]).isSet(ByteBits.bit3()))
            status.detailInternal.setByte4Bit2(ByteBits(data[4]).isSet(ByteBits.bit2()))
            status.detailInternal.setByte4Bit1(ByteBits(data[4]).isSet(ByteBits.bit1()))
        }
        if (6 <= data.size) {
            status.detailInternal.setByte5Bit5(ByteBits(data[5]).isSet(ByteBits.bit5()))
            status.paperEmpty = ByteBits(data[5]).isSet(ByteBits.bit3())
            // Either bit 2 or bit 1 being set reports near-empty paper.
            status.paperNearEmpty =
                ByteBits(data[5]).isSet(ByteBits.bit2()) || ByteBits(data[5]).isSet(ByteBits.bit1())
        }
        if (7 <= data.size) {
            status.detailInternal.setByte6Bit1(ByteBits(data[6]).isSet(ByteBits.bit1()))
        }
        if (8 <= data.size) {
            // Same 5-bit packing as extractLength, applied to this byte.
            status.detailInternal.setByte7Value(
                ((ByteBits(data[7]).masked(ByteBits.bit6()).intValue() or ByteBits(data[7]).masked(ByteBits.bit5()).intValue()) shr 2)
                    or (ByteBits(data[7]).masked(ByteBits.bit3()).intValue() shr 1)
                    or (ByteBits(data[7]).masked(ByteBits.bit2()).intValue() shr 1)
                    or (ByteBits(data[7]).masked(ByteBits.bit1()).intValue() shr 1)
            )
        }

        if (10 <= data.size) {
            status.detailInternal.setByte9Bit6(ByteBits(data[9]).isSet(ByteBits.bit6()))
            status.detailInternal.setByte9Bit5(ByteBits(data[9]).isSet(ByteBits.bit5()))
            status.detailInternal.setByte9Bit3(ByteBits(data[9]).isSet(ByteBits.bit3()))
            status.detailInternal.setByte9Bit2(ByteBits(data[9]).isSet(ByteBits.bit2()))
            status.detailInternal.setByte9Bit1(ByteBits(data[9]).isSet(ByteBits.bit1()))
        }
        if (11 <= data.size) {
            status.detailInternal.setByte10Bit6(ByteBits(data[10]).isSet(ByteBits.bit6()))
            status.detailInternal.setByte10Bit5(ByteBits(data[10]).isSet(ByteBits.bit5()))
            status.detailInternal.setByte10Bit3(ByteBits(data[10]).isSet(ByteBits.bit3()))
        }
        if (12 <= data.size) {
            status.detailInternal.setByte11Value((((ByteBits(data[11]).masked(ByteBits.bit6()).intValue() or ByteBits(data[11]).masked(ByteBits.bit5()).intValue()) shr 2) or
                (ByteBits(data[11]).masked(ByteBits.bit3()).intValue() shr 1) or (ByteBits(data[11]).masked(ByteBits.bit2()).intValue() shr 1) or
                (ByteBits(data[11]).masked(ByteBits.bit1()).intValue() shr 1)))
        }
        if (13 <= data.size) {
            // A set bit maps to ByCommand and a clear bit to ByHand; the same rule applies to bit
            // 3 here and to byte 13.
            status.detailInternal.setByte12Bit6(
                if ((ByteBits(data[12]).masked(ByteBits.bit6()).intValue() shr 6) == 1) { DrawerOpenedMethod.ByCommand } else { DrawerOpenedMethod.ByHand }
            )
            status.detailInternal.setByte12Bit5(ByteBits(data[12]).isSet(ByteBits.bit5()))
            status.detailInternal.setByte12Bit3(
                if ((ByteBits(data[12]).masked(ByteBits.bit3()).intValue() shr 3) == 1) { DrawerOpenedMethod.ByCommand } else { DrawerOpenedMethod.ByHand }
            )
            status.detailInternal.setByte12Bit2(ByteBits(data[12]).isSet(ByteBits.bit2()))
            // Stored inverted: true means bit 1 is clear.
            status.detailInternal.setByte12Bit1Clear(!ByteBits(data[12]).isSet(ByteBits.bit1()))
        }
        if (14 <= data.size) {
            status.detailInternal.setByte13Bit6(
                if ((ByteBits(data[13]).masked(ByteBits.bit6()).intValue() shr 6) == 1)
                {
                    DrawerOpenedMethod.ByCommand } else { DrawerOpenedMethod.ByHand }
            )
            status.detailInternal.setByte13Bit5(ByteBits(data[13]).isSet(ByteBits.bit5()))
            status.detailInternal.setByte13Bit3(
                if ((ByteBits(data[13]).masked(ByteBits.bit3()).intValue() shr 3) == 1) { DrawerOpenedMethod.ByCommand } else { DrawerOpenedMethod.ByHand }
            )
            status.detailInternal.setByte13Bit2(ByteBits(data[13]).isSet(ByteBits.bit2()))
            status.detailInternal.setByte13Bit1Clear(!ByteBits(data[13]).isSet(ByteBits.bit1()))
        }
        if (15 <= data.size) {
            status.detailInternal.setByte14Bit6(ByteBits(data[14]).isSet(ByteBits.bit6()))
            status.detailInternal.setByte14Bit5(ByteBits(data[14]).isSet(ByteBits.bit5()))
            status.detailInternal.setByte14Bit3(ByteBits(data[14]).isSet(ByteBits.bit3()))
            status.detailInternal.setByte14Bit2(ByteBits(data[14]).isSet(ByteBits.bit2()))
        }
        if (16 <= data.size) {
            status.detailInternal.setByte15Bit6(ByteBits(data[15]).isSet(ByteBits.bit6()))
            status.detailInternal.setByte15Bit5(ByteBits(data[15]).isSet(ByteBits.bit5()))
            // Bits 3,2,1 shifted down one give a value from 0 to 7; example 0x0A (bits 3,1) gives
            // 5.
            status.detailInternal.setByte15Value(
                ((((ByteBits(data[15]).masked(ByteBits.bit3())).intValue() or (ByteBits(data[15]).masked(ByteBits.bit2())).intValue()) or
                    (ByteBits(data[15]).masked(ByteBits.bit1())).intValue()) shr 1)
            )
        }

        return status
    }

    /**
     * Starts empty and is never assigned in this class.
     */
    override var bytes: List<Byte> = emptyList()
    /**
     * Both stay null until parseAt succeeds; getStatus and getPayload throw while they are null.
     */
    private var status: StarPrinterStatus? = null
    private var payload: List<Byte>? = null

    /**
     * When true, parse returns the result at offset 0 whatever its state, instead of scanning
     * further offsets.
     */
    abstract val isComplete: Boolean

    /**
     * Scans start offsets in order and returns the first result that is not Failure. If every
     * offset fails, or length is zero, the result is Incomplete.
     */
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        for (index in 0 until length) {
            val result = parseAt(data, length, index)
            if (isComplete || result.state != ParseState.Failure) {
                return result
            }
        }

        return ParseResult(ParseState.Incomplete)
    }

    private fun parseAt(data: List<Byte>, length: Int, startIndex: Int): ParseResult {
        if (length <= startIndex) {
            return ParseResult(ParseState.Incomplete)
        }

        // A Failure here lets parse move on to the next offset.
        if (!isStatusByte(data[startIndex])) {
            return ParseResult(ParseState.Failure)
        }

        // The count includes the header byte: header 0x0F gives 7, so the status spans startIndex
        // through startIndex + 6.
        val statusLength = this.extractLength(data[startIndex])

        // Fewer than two bytes could not hold the second byte that is read below for the expanded
        // flag.
        if (statusLength < 2) {
            return ParseResult(ParseState.Failure)
        }

        val statusEndIndex = startIndex + statusLength

        if (length < statusEndIndex) {
            return ParseResult(ParseState.Incomplete)
        }

        // Bit 7 of the second status byte announces a block after the status: a two-byte length,
        // then that many bytes.
        val hasExpandedData = ByteBits(data[startIndex + 1]).isSet(ByteBits.bit7())
        var commandEndIndex = statusEndIndex

        if (hasExpandedData) {
            if (length < statusEndIndex + 2) {
                return ParseResult(ParseState.Incomplete)
            }

            // BigInteger reads the two bytes as a big-endian signed value, so 0x01 0x02 gives 258.
            val expandedDataLength = BigInteger(
                data.subList(
                    statusEndIndex,
                    statusEndIndex + 2
                ).toByteArray()
            ).toInt()

            // commandEndIndex marks the end of everything this reply covers, including the length
            // field. With a zero length it is statusEndIndex + 2 and no payload is stored.
            commandEndIndex = statusEndIndex + 2 + expandedDataLength

            if (expandedDataLength != 0) {
                if (length < commandEndIndex) {
                    return ParseResult(ParseState.Incomplete)
                }

                // A found marker always sets payloadLengthIndex above zero, so zero means no ':' 'B'
                // pair was found. The search starts one byte into the expanded block and stops early
                // enough that i + 1 stays inside it.
                var payloadLengthIndex = 0

                // The payload length follows the ':' 'B' marker.
                for (i in statusEndIndex + 3 until commandEndIndex - 1) {
                    if (data[i] == 0x3A.toByte() && data[i + 1] == 0x42.toByte()) {
                        payloadLengthIndex = i + 2
                        break
                    }
                }

                // A missing marker, or a length field past the buffered bytes, is reported as
                // Failure rather than Incomplete, so parse tries the next offset.
                if (payloadLengthIndex == 0 || length < payloadLengthIndex + 2) {
                    return ParseResult(ParseState.Failure)
                }

                // Same big-endian signed read as above; a negative value is rejected below.
                val payloadLength = BigInteger(
                    data.subList(
                        payloadLengthIndex,
                        payloadLengthIndex + 2
                    ).toByteArray()
                ).toInt()

                if (payloadLength < 0 || length < payloadLengthIndex + 2 + payloadLength) {
                    return ParseResult(ParseState.Failure)
                }

                // Copies exactly payloadLength bytes after the two-byte length field.
                val payload = data.slice(
                    (payloadLengthIndex + 2) until (payloadLengthIndex + 2 + payloadLength)
                )

                this.payload = payload
            }
        }

        this.status = this.decodeStatus(data.subList(startIndex, statusEndIndex).toList())
        // The payload field is only set here when it is still null. A value stored by an earlier
        // successful call therefore stays when this reply has no payload.
        if (this.payload === null) {
            this.payload = emptyList()
        }

        // The returned range runs from the buffer start, not from startIndex, through
        // commandEndIndex, so it also covers bytes skipped before the header.
        return ParseResult(ParseState.Success, Range(0, commandEndIndex))
    }

    /**
     * Returns the status decoded by the last successful parse; before any success it logs and
     * throws StarIO10UnknownException.
     */
    fun getStatus(): StarPrinterStatus {
        return this.status
            ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                .also { exception ->
                    Logger.newLogger(this).logInfo { exception.toString() }
                }
    }

    /**
     * Returns the stored payload, which is empty when no payload was found; it throws like
     * getStatus before any successful parse.
     */
    fun getPayload(): List<Byte> {
        return this.payload
            ?: throw StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                .also { exception ->
                    Logger.newLogger(this).logInfo { exception.toString() }
                }
    }
}
