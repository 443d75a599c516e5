/*
 * Holds spool job settings whose fields only library code can change; the no-argument form enables
 * retry with a zero timeout and an empty note.
 */
package com.starmicronics.stario10

class StarSpoolJobSettings() {
    var isRetryEnabled: Boolean = true; internal set
    var timeout: Int = 0; internal set
    var note: String = ""; internal set

    constructor(
        isRetryEnabled: Boolean,
        timeout: Int,
        note: String = ""
    ) : this() {
        this.isRetryEnabled = isRetryEnabled
        // Timeout is clamped to the range 0..3600
        this.timeout = when {
            timeout < 0 -> 0
            timeout > 3600 -> 3600
            else -> timeout
        }
        this.note = note
    }

    override fun toString(): String {
        return "isRetryEnabled : $isRetryEnabled, timeout : $timeout, note : $note"
    }
}
