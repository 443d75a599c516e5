package com.starmicronics.stario10.internal.spooler

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The extended information of a spool job, sent with the job as JSON and read back from the
 * printer's job list. Keys missing from a reply keep their empty defaults.
 */
@Serializable
data class SpoolJobInfo(
    val note: String = "",
    val appInfo: String = "",
    val hostModel: String = "",
    val hostOS: String = "",
    val hostIpAddress: String = "",
) {
    fun toJson(): String = Json.encodeToString(serializer(), this)

    companion object {
        private val reader = Json { ignoreUnknownKeys = true }

        fun parse(json: String): SpoolJobInfo = reader.decodeFromString(serializer(), json)
    }
}
