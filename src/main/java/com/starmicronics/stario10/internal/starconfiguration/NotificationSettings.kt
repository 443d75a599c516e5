package com.starmicronics.stario10.internal.starconfiguration

import kotlinx.serialization.Serializable

/**
 * The notification part of a StarConfiguration document.
 */
@Serializable
class NotificationSettings
