/*
 * Serializable model of a configuration document: title and version are required, and every other
 * section is nullable and defaults to null when absent.
 */
package com.starmicronics.stario10.internal.starconfiguration

import com.starmicronics.stario10.internal.starconfiguration.configurations.Configuration
import com.starmicronics.stario10.internal.starconfiguration.firmwares.Firmware
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties are read from snake_case JSON keys through SerialName; all other keys must match
 * the property names exactly.
 */
@Serializable
class StarConfiguration(
    val title: String,
    val version: String,

    var notification: NotificationSettings? = null,

    @SerialName("print_when_completed_type")
    var printWhenCompletedType: PrintWhenCompletedType? = null,

    @SerialName("print_when_completed")
    var printWhenCompleted: String? = null,

    var firmwares: List<Firmware>? = null,

    var configurations: List<Configuration>? = null
)
