package com.starmicronics.stario10.internal.starconfiguration.configurations

import kotlinx.serialization.Serializable

/**
 * One entry of a StarConfiguration document's "configurations" list.
 */
@Serializable
class Configuration
