package com.starmicronics.stario10.internal.starxpandcommand.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reads JSON text into plain values: an array becomes a List, an object a Map with String keys, a
 * string a String, true/false a Boolean, a number a Long (or Double), null null. Text that is not
 * JSON throws.
 */
internal class JsonParser {
    fun parse(json: String): Any? = toValue(Json.parseToJsonElement(json))

    private fun toValue(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonArray -> element.map { toValue(it) }
        is JsonObject -> element.mapValues { toValue(it.value) }
        is JsonPrimitive -> when {
            element.isString -> element.content
            else -> element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
        }
    }
}
