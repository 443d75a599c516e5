/*
 * Keeps a JSON list of printer identities in app storage and matches newly queried printers
 * against it. queryIdentifier asks a connected printer for its addresses, saveIdentifier merges
 * one DeviceInformation into the stored list, and findMatchingIdentifier looks up a stored entry
 * for a given one. Every save and lookup rereads the whole file through loadIdentifiers, and every
 * save rewrites the whole file through saveIdentifiers, so no list is kept in memory between
 * calls. Read, parse and write failures are swallowed: a missing or unreadable file acts as an
 * empty list, and a failed write leaves nothing saved.
 */
package com.starmicronics.stario10.internal.autoswitchinterface

import android.content.Context
import com.starmicronics.stario10.internal.commandparser.AddressInfoParser
import com.starmicronics.stario10.internal.commandparser.ParsedAddressType as AddressType
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.internal.starxpandcommand.json.JsonWriter
import com.starmicronics.stario10.internal.util.AppStorage
import com.starmicronics.stario10.internal.util.PortCommandRunner
import java.io.File

internal class ConnectionIdentifierStore {
    companion object {
        /**
         * The file lives in the directory from AppStorage.getDirectory, and the key constants
         * below are the JSON field names used for both writing and reading, so renaming one leaves
         * existing entries unreadable.
         */
        private const val identifierFileName = "connection_identifier.json"
        private const val specifiedIdentifierKey = "specified_identifier"
        private const val macAddressKey = "mac_address"
        private const val wlanMacAddressKey = "wlan_mac_address"
        private const val bluetoothAddressKey = "bluetooth_address"
        private const val bluetoothLeAddressKey = "bluetooth_le_address"
        private const val usbSerialNumberKey = "usb_serial_number"

        /**
         * Any address the printer does not report is set to UNAVAILABLE_FORMAT (never matching), so all
         * five address fields come back non-null. specifiedIdentifier is not set here.
         */
        fun queryIdentifier(port: PrinterPort, timeout: Int): DeviceInformation {
            val addressInfoParser = AddressInfoParser()

            // Sends the parser's request over the port and has the parser take the reply within
            // timeout; the getAddress calls below depend on this call having run first.
            PortCommandRunner.runCommand(port, addressInfoParser, timeout)

            val macAddress = addressInfoParser.getAddress(AddressType.MacAddress) ?: DeviceInformation.UNAVAILABLE_FORMAT
            val wlanMacAddress = addressInfoParser.getAddress(AddressType.WLANMacAddress) ?: DeviceInformation.UNAVAILABLE_FORMAT
            val bluetoothAddress = addressInfoParser.getAddress(AddressType.BluetoothAddress) ?: DeviceInformation.UNAVAILABLE_FORMAT
            val usbSerialNumber = addressInfoParser.getAddress(AddressType.UsbSerialNumber) ?: DeviceInformation.UNAVAILABLE_FORMAT
            val bluetoothLeAddress = addressInfoParser.getAddress(AddressType.BluetoothLEAddress) ?: DeviceInformation.UNAVAILABLE_FORMAT

            val deviceInformation = DeviceInformation()
            deviceInformation.macAddress = macAddress
            deviceInformation.wlanMacAddress = wlanMacAddress
            deviceInformation.bluetoothAddress = bluetoothAddress
            deviceInformation.usbSerialNumber = usbSerialNumber
            deviceInformation.bluetoothLEAddress = bluetoothLeAddress

            return deviceInformation
        }

        /**
         * Merges one entry into the stored list and writes the list back. Only the first matching
         * entry is replaced, so later duplicates stay in the file. Because a load failure yields
         * an empty list, a save after an unreadable file rewrites it with only this entry.
         */
        fun saveIdentifier(identifier: DeviceInformation, context: Context) {
            val identifiers = loadIdentifiers(context).toMutableList()

            // Priority 1: Update if specifiedIdentifier matches
            var updated = false
            for (i in identifiers.indices) {
                if (identifier.isSameSpecifiedIdentifier(identifiers[i])) {
                    identifiers[i] = identifier
                    updated = true
                    break
                }
            }

            // Priority 2: Update if addresses match
            if (!updated) {
                for (i in identifiers.indices) {
                    if (identifier.hasSameAddress(identifiers[i])) {
                        identifiers[i] = identifier
                        updated = true
                        break
                    }
                }
            }

            // Priority 3: Add as new entry
            if (!updated) {
                identifiers.add(identifier)
            }

            saveIdentifiers(identifiers, context)
        }

        /**
         * Returns a stored entry matching the given one, or null. The first address match wins
         * outright when isComplete holds; otherwise a specified identifier match is preferred, and
         * the address match is the last resort. Returned objects come from the freshly loaded
         * list, so fillUnavailableFields changes them in memory only, not in the file.
         */
        fun findMatchingIdentifier(identifier: DeviceInformation, context: Context): DeviceInformation? {
            val identifiers = loadIdentifiers(context)

            // An address match is returned as is only when it is valid
            val addressMatch = identifiers.firstOrNull { identifier.hasSameAddress(it) }
            if (addressMatch != null && addressMatch.isComplete()) {
                return addressMatch
            }

            // Checked in list order, and no addresses are compared here, so the first entry with
            // the same specified identifier is returned whatever its addresses are.
            identifiers.forEach {
                if (identifier.isSameSpecifiedIdentifier(it)) {
                    return fillUnavailableFields(it)
                }
            }

            // Otherwise fall back to the address match, if any
            return addressMatch?.let { fillUnavailableFields(it) }
        }

        /**
         * Parses the file into entries, keeping one only when all five address keys are present as
         * strings; specified_identifier is optional. Non-string values and unknown keys are
         * skipped, and items that are not objects are dropped one by one. An exception ends
         * parsing and returns the entries gathered so far.
         */
        private fun loadIdentifiers(context: Context): MutableList<DeviceInformation> {
            val list = mutableListOf<DeviceInformation>()

            val file = getIdentifierFile(context) ?: return list
            if (!file.exists()) return list

            try {
                val jsonString = file.readText(Charsets.UTF_8)
                // A top-level value other than a JSON array is treated as an empty store.
                val items = JsonParser().parse(jsonString) as? List<*> ?: return list

                items.forEach { item ->
                    val jsonMap = item as? Map<*, *> ?: return@forEach

                    val deviceInfo = DeviceInformation()
                    jsonMap.forEach { (key, value) ->
                        val stringValue = value as? String ?: return@forEach

                        when (key) {
                            specifiedIdentifierKey -> deviceInfo.specifiedIdentifier = stringValue
                            macAddressKey -> deviceInfo.macAddress = stringValue
                            wlanMacAddressKey -> deviceInfo.wlanMacAddress = stringValue
                            bluetoothAddressKey -> deviceInfo.bluetoothAddress = stringValue
                            bluetoothLeAddressKey -> deviceInfo.bluetoothLEAddress = stringValue
                            usbSerialNumberKey -> deviceInfo.usbSerialNumber = stringValue
                        }
                    }

                    if (deviceInfo.macAddress != null &&
                        deviceInfo.wlanMacAddress != null &&
                        deviceInfo.bluetoothAddress != null &&
                        deviceInfo.bluetoothLEAddress != null &&
                        deviceInfo.usbSerialNumber != null) {
                        list.add(deviceInfo)
                    }
                }
            } catch (e: Exception) {
                // Ignore parsing errors
            }

            return list
        }

        /**
         * Sets each null address field to UNAVAILABLE_FORMAT in place and returns the same object;
         * specifiedIdentifier is left as it is.
         */
        private fun fillUnavailableFields(deviceInformation: DeviceInformation): DeviceInformation {
            if (deviceInformation.macAddress == null) {
                deviceInformation.macAddress = DeviceInformation.UNAVAILABLE_FORMAT
            }
            if (deviceInformation.wlanMacAddress == null) {
                deviceInformation.wlanMacAddress = DeviceInformation.UNAVAILABLE_FORMAT
            }
            if (deviceInformation.bluetoothAddress == null) {
                deviceInformation.bluetoothAddress = DeviceInformation.UNAVAILABLE_FORMAT
            }
            if (deviceInformation.bluetoothLEAddress == null) {
                deviceInformation.bluetoothLEAddress = DeviceInformation.UNAVAILABLE_FORMAT
            }
            if (deviceInformation.usbSerialNumber == null) {
                deviceInformation.usbSerialNumber = DeviceInformation.UNAVAILABLE_FORMAT
            }
            return deviceInformation
        }

        /**
         * Null fields are left out of each JSON object, so an entry saved with a null address is
         * written but dropped by the next loadIdentifiers. The file is overwritten whole, and if
         * no file path can be obtained nothing is written.
         */
        private fun saveIdentifiers(identifiers: List<DeviceInformation>, context: Context) {
            val writer = JsonWriter()
            val jsonArray = mutableListOf<Map<String, String>>()

            identifiers.forEach { identifier ->
                val jsonMap = mutableMapOf<String, String>()
                identifier.specifiedIdentifier?.let { jsonMap[specifiedIdentifierKey] = it }
                identifier.macAddress?.let { jsonMap[macAddressKey] = it }
                identifier.wlanMacAddress?.let { jsonMap[wlanMacAddressKey] = it }
                identifier.bluetoothAddress?.let { jsonMap[bluetoothAddressKey] = it }
                identifier.bluetoothLEAddress?.let { jsonMap[bluetoothLeAddressKey] = it }
                identifier.usbSerialNumber?.let { jsonMap[usbSerialNumberKey] = it }
                jsonArray.add(jsonMap)
            }

            val jsonString = writer.write(jsonArray)

            val file = getIdentifierFile(context) ?: return

            try {
                // outputStream() truncates the existing file before the UTF-8 bytes are written.
                file.outputStream().use { outputStream ->
                    outputStream.write(jsonString.toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // Ignore write errors
            }
        }

        /**
         * Returns null when AppStorage.getDirectory throws; callers then treat the store as empty
         * on load and skip the write on save.
         */
        private fun getIdentifierFile(context: Context): File? {
            return try {
                File(AppStorage.getDirectory(context), identifierFileName)
            } catch (e: Exception) {
                null
            }
        }
    }
}
