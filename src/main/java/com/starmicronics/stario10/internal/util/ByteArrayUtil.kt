package com.starmicronics.stario10.internal.util

internal object ByteArrayUtil {
    /** Consecutive pieces of chunkSize bytes; the last one may be shorter. */
    fun split(data: ByteArray, chunkSize: Int): List<ByteArray> =
        (data.indices step chunkSize).map { data.copyOfRange(it, minOf(it + chunkSize, data.size)) }
}
