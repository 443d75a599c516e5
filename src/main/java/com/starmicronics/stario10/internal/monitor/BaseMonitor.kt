/*
 * Base for monitors, with a communication-error hook that does nothing unless a subclass overrides
 * it.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.StarIO10Exception

internal abstract class BaseMonitor {
    open fun onCommunicationError(e: StarIO10Exception) {
    }
}
