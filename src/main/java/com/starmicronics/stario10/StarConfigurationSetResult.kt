package com.starmicronics.stario10

/**
 * Applied: the printer took the configuration and it is in effect. Accepted: the printer took it,
 * and it takes effect later (for example after a restart).
 */
enum class StarConfigurationSetResult {
    Applied,
    Accepted,
}
