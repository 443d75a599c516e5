package com.starmicronics.stario10.internal.starxpandcommand.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Writes a list of string maps as a JSON array of objects, keys in map order.
 */
internal class JsonWriter {
    fun write(entries: List<Map<String, String>>): String =
        JsonArray(entries.map { entry -> JsonObject(entry.mapValues { JsonPrimitive(it.value) }) }).toString()
}
