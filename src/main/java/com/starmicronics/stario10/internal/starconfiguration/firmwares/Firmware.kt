package com.starmicronics.stario10.internal.starconfiguration.firmwares

import kotlinx.serialization.Serializable

/**
 * One entry of a StarConfiguration document's "firmwares" list.
 */
@Serializable
class Firmware
