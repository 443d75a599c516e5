/*
 * Keeps a list of BLE printer records, matched by address, in one JSON file that is read and
 * rewritten whole on each call. upsert loads the list, either updates the matching entry or
 * appends the new one, and then persists the whole list. findByAddress only loads and searches.
 * Nothing is held in memory between calls, so each call works on the file's current contents. A
 * missing or unreadable file counts as an empty list, and write failures are only printed, so
 * callers never see an error.
 */
package com.starmicronics.stario10.internal.starbledevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.util.AppStorage
import java.io.File
import java.io.FileOutputStream
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class BleDeviceCache {
    /**
     * Root object of the stored JSON. The list defaults to empty, so a file that has no
     * bleInformation key still decodes.
     */
    @Serializable
    @SerialName("com.starmicronics.stario10.internal.starbledevicediscoverymanager.BluetoothLEDeviceIdentifierManager.JsonBluetoothLEInformationList")
    class JsonBluetoothLEInformationList(val bleInformation: MutableList<BluetoothLEInformation> = mutableListOf())

    // Keeps discovered BLE printer information in a JSON file in the app's storage directory.
    companion object {
        private const val bleInformationFileName = "ble_information.json"

        private fun load(context: Context): JsonBluetoothLEInformationList {
            val storeFile = getStoreFile(context)
            if (!storeFile.exists()) {
                return JsonBluetoothLEInformationList()
            }
            // A corrupt file gives an empty list here, so the next upsert overwrites it with only
            // the new entry and the earlier records are lost.
            return try {
                val json = storeFile.readText()
                Json.decodeFromString<JsonBluetoothLEInformationList>(json)
            } catch (ex: Exception) {
                ex.printStackTrace()
                JsonBluetoothLEInformationList()
            }
        }

        fun upsert(bleInfo: BluetoothLEInformation, context: Context) {
            val stored = load(context)

            // Entries match on address alone. Since upsert adds an entry only when no match
            // exists, each address appears at most once in files this code writes.
            val existing = stored.bleInformation.firstOrNull { entry -> entry.address == bleInfo.address }
            if (existing != null) {
                // Only these five fields are copied onto the stored entry; any other fields it has
                // keep their first recorded values.
                existing.rssi = bleInfo.rssi
                existing.modelName = bleInfo.modelName
                existing.capPrintService = bleInfo.capPrintService
                existing.capWLanSettingService = bleInfo.capWLanSettingService
                existing.wLanSettingServiceStatus = bleInfo.wLanSettingServiceStatus
            } else {
                stored.bleInformation.add(bleInfo)
            }

            persist(stored, context)
        }

        fun findByAddress(address: String, context: Context): BluetoothLEInformation? {
            return load(context).bleInformation.firstOrNull { bleInfo -> bleInfo.address == address }
        }

        private fun persist(data: JsonBluetoothLEInformationList, context: Context) {
            try {
                val json = Json.encodeToString(data)
                // FileOutputStream opened without append truncates the file, so the serialized
                // list replaces the previous contents entirely.
                FileOutputStream(getStoreFile(context)).use { output ->
                    output.write(json.toByteArray())
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        private fun getStoreFile(context: Context): File {
            val directory = AppStorage.getDirectory(context)
            return File(directory, bleInformationFileName)
        }
    }
}
