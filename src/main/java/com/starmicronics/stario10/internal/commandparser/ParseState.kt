/*
 * Incomplete means more bytes are needed, and Failure means the reply was malformed.
 */
package com.starmicronics.stario10.internal.commandparser

enum class ParseState {
    Incomplete,
    Success,
    Failure,
}
