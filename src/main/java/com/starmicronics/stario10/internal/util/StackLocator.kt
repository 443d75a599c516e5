package com.starmicronics.stario10.internal.util

/**
 * Finds the stack frame of whoever called into a given class, for log lines and error texts.
 */
internal object StackLocator {
    /**
     * The first frame below the frames of skipClassName (and its nested classes, such as its
     * companion), or null when no such frame is on the stack.
     */
    fun findCaller(skipClassName: String): StackTraceElement? {
        val frames = Thread.currentThread().stackTrace
        val first = frames.indexOfFirst { isOf(it, skipClassName) }
        if (first < 0) return null
        return frames.drop(first).firstOrNull { !isOf(it, skipClassName) }
    }

    private fun isOf(frame: StackTraceElement, className: String) =
        frame.className == className || frame.className.startsWith("$className$")
}
