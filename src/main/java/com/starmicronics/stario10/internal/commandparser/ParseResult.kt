/*
 * Pairs a parse state with the consumed range, defaulting to (-1, -1).
 */
package com.starmicronics.stario10.internal.commandparser

import android.util.Range

internal data class ParseResult(val state: ParseState, internal val range: Range<Int> = Range(-1, -1))
