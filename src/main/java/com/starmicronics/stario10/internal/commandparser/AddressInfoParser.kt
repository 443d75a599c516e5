/*
 * Finds a printer info response in a byte buffer and reads its comma-separated key=value payload
 * into a map of address types. The response starts with a fixed 7-byte header and its payload ends
 * at an LF followed by a NUL. parse must return Success before getAddress is called, or getAddress
 * throws. Bluetooth, BLE, LAN and WLAN addresses are validated and normalized, and invalid ones
 * are stored as null. Serial numbers are kept unchanged.
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.PrinterInfoCommands
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.AddressNormalizer
import com.starmicronics.stario10.internal.util.AddressValidator
import com.starmicronics.stario10.internal.util.ControlCode

internal class AddressInfoParser : Parser {
    override val bytes: List<Byte> = PrinterInfoCommands.Factory.buildInfoRequest()

    /**
     * Stays null until parse succeeds. Inside the map, a null value means the key was present but
     * its address failed validation.
     */
    private var addresses: Map<ParsedAddressType, String?>? = null

    /**
     * Returns null both when the response lacked this key and when the address was invalid.
     */
    fun getAddress(type: ParsedAddressType): String? {
        val addresses = addresses ?: run {
            StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState()).also { exception ->
                Logger.newLogger(this).logInfo { Logger.formatError(exception) }
            }.let { throw it }
        }
        if (!addresses.containsKey(type)) return null
        return addresses[type]
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // The 7 header bytes plus at least the LF and NUL terminator.
        val minLength = 9
        if (length < minLength) return ParseResult(ParseState.Incomplete)

        val match = object {
            var lastPayloadIndex = -1
            var payloadStartIndex = -1
            var data: String? = null
        }

        // Stopping at length - minLength keeps the header reads at i + 6 inside the received
        // bytes.
        for (i in 0..(length - minLength)) {
            if (data[i] == ControlCode.ESC.byteValue &&
                data[i + 1] == ControlCode.GS.byteValue &&
                data[i + 2] == 0x29.toByte() && // '0x29' = ')'
                data[i + 3] == 0x49.toByte() && // '0x49' = 'I'
                data[i + 4] == 0x01.toByte() &&
                data[i + 5] == 0x00.toByte() &&
                data[i + 6] == 0x31.toByte()
            ) {
                match.payloadStartIndex = i + 7
                // On the first pass idx - 1 is the header's last byte, so an empty payload is
                // found only if LF is at payloadStartIndex and NUL follows it.
                for (idx in match.payloadStartIndex until length) {
                    if (data[idx - 1] == ControlCode.LF.byteValue && data[idx] == ControlCode.NULL.byteValue) {
                        match.lastPayloadIndex = idx - 2
                        // The decoded text excludes the LF. For example, with the header at 0 and
                        // "A=1" at 7..9, LF at 10 and NUL at 11, it decodes indices 7 until 10.
                        match.data = data.toByteArray().decodeToString(
                            startIndex = match.payloadStartIndex,
                            endIndex = idx - 1,
                        )
                        break
                    }
                }
            }

            // The first header that has a terminator wins. A header with no terminator yet lets
            // the scan try later positions.
            if (match.data != null) break
        }

        val unwrappedData = match.data ?: run {
            return ParseResult(ParseState.Incomplete)
        }

        val addresses = mutableMapOf<ParsedAddressType, String?>()
        // Entries with no known key prefix are skipped. If a key appears twice, the later entry
        // overwrites the earlier one.
        unwrappedData.split(',').forEach { addressValue ->
            addressTypesByKey.forEach { (key, type) ->
                if (addressValue.startsWith(key)) {
                    addresses[type] =
                        formatByType(
                            type = type,
                            value = addressValue.substringAfter(key),
                        )
                    return@forEach
                }
            }
        }

        this.addresses = addresses
        // The range runs from the header start to one past the NUL. In the example above that is
        // (0, 12).
        return ParseResult(ParseState.Success, Range(match.payloadStartIndex - 7, match.lastPayloadIndex + 3))
    }

    companion object {
        private val addressTypesByKey = mapOf(
            "BtAdS=" to ParsedAddressType.BluetoothAddress,
            "LaNmA=" to ParsedAddressType.MacAddress,
            "WLanMac=" to ParsedAddressType.WLANMacAddress,
            "UsSrN=" to ParsedAddressType.UsbSerialNumber,
            "PrSrN=" to ParsedAddressType.ProductSerialNumber,
            "BleAdS=" to ParsedAddressType.BluetoothLEAddress,
        )

        private fun formatByType(
            type: ParsedAddressType,
            value: String,
        ) = when (type) {
            ParsedAddressType.BluetoothAddress -> formatAddress(value)
            ParsedAddressType.MacAddress -> formatAddress(value)
            ParsedAddressType.WLANMacAddress -> formatAddress(value)
            ParsedAddressType.BluetoothLEAddress -> formatAddress(value)
            else -> value
        }

        /**
         * Returns null when the value is not a valid address, so getAddress cannot tell it apart
         * from a missing key.
         */
        private fun formatAddress(value: String) = if (AddressValidator.isAddress(value)) (AddressNormalizer.normalize(value)) else null
    }
}
