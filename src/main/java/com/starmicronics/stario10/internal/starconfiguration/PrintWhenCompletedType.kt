package com.starmicronics.stario10.internal.starconfiguration

import kotlinx.serialization.Serializable

/**
 * What a StarConfiguration document asks the printer to print once it is applied.
 */
@Serializable
enum class PrintWhenCompletedType {
    Unknown,
}
