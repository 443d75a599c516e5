/*
 * Reads an object's own non-static fields through reflection, either into a name-to-value map or
 * into a "name : value" string. formatValue renders values recursively through formatMap and
 * formatCollection, turning bytes into two-digit hex and nested maps, arrays and collections into
 * bracketed, comma-separated lists. The same companion packs non-negative sizes into little-endian
 * 4- or 2-byte lists, unpacks them again, and splits a byte array into fixed-size chunks. Every
 * member is stateless, so calls can come in any order.
 */
package com.starmicronics.stario10.internal.util

import java.lang.reflect.Modifier

/**
 * Reflection-based dumps of an object's fields, plus little-endian size encoding helpers.
 */
class ObjectDumper {

    companion object DumpFormatter {

      /**
       * Only fields declared on the runtime class itself are read, not inherited ones, and statics
       * are dropped by returning null from mapNotNull. Unlike toFieldString, a failing field read
       * is not caught here and reaches the caller.
       */
      fun toFieldMap(instance: Any): Map<String, Any?> {

         val type = instance::class.java

         return type.declaredFields.mapNotNull { field ->

            if (Modifier.isStatic(field.modifiers)) {
               return@mapNotNull null
            } else {
               // Setting the field accessible lets private fields be read as well.
               field.isAccessible = true
               val key = field.name
               val value = field.get(instance)
               key to value
            }
         }.toMap()
      }

      /**
       * For fields a = 1 and b = byteArrayOf(1, -1) this builds "a : 1, b : [01, FF]"; fields
       * whose read throws are left out.
       */
      fun toFieldString(instance: Any): String = buildString {

         val type = instance::class.java

         type.declaredFields.filter { field ->
            !Modifier.isStatic(field.modifiers)
         }.forEach { field ->
            field.isAccessible = true

            try {
               val key = field.name
               val value = field.get(instance)
               // Here this is the StringBuilder being filled, so a non-empty buffer means an
               // earlier field was written; because fields skipped by the catch append nothing,
               // they never leave a stray separator.
               if (this.toString().isNotEmpty()) append(", ")
               append("$key : ${formatValue(value)}")

            } catch (e: Exception) {
               // Fields that cannot be read are skipped.
            }
         }
      }

      /**
       * Cases are checked in order, so Collection only matches after the array cases. Null falls
       * to else and becomes "null", and any exception while formatting yields "Unknown".
       */
      fun formatValue(value: Any?): String = try {
         when (value) {
            is String -> value
            is Byte -> "%02X".format(value)
            is Map<*, *> -> formatMap(value)
            is Array<*> -> formatCollection(value.iterator().asSequence().asIterable())
            is IntArray -> formatCollection(value.asIterable())
            is DoubleArray -> formatCollection(value.asIterable())
            is FloatArray -> formatCollection(value.asIterable())
            is CharArray -> formatCollection(value.asIterable())
            is BooleanArray -> formatCollection(value.asIterable())
            is LongArray -> formatCollection(value.asIterable())
            is ShortArray -> formatCollection(value.asIterable())
            is ByteArray -> formatCollection(value.asIterable())
            is Collection<*> -> formatCollection(value)
            else -> value.toString()
         }
      } catch (e: Exception) {
         "Unknown"
      }

      private fun formatMap(map: Map<*, *>): String = buildString {
         append("[")
         map.entries.forEachIndexed { index, (key, value) ->
            append("${formatValue(key)} : ${formatValue(value)}")
            // The separator is skipped after the last entry, so two entries give "[k1 : v1, k2 :
            // v2]".
            if (index != map.size - 1) append(", ")
         }
         append("]")
      }

      private fun formatCollection(values: Iterable<*>): String = buildString {
         append("[")
         // The items are copied to a list first so its size is known for the last-separator check.
         val list = values.toList()
         list.forEachIndexed { index, item ->
            append(formatValue(item))
            if (index != list.size - 1) append(", ")
         }
         append("]")
      }

      // Little-endian, 4 bytes; negative sizes are encoded as 0.
      fun encodeInt(size: Int): List<Byte> {

         // Negative input is clamped to 0. For example, 258 encodes as [0x02, 0x01, 0x00, 0x00].
         val validSize = if (size >= 0) size else 0

         return listOf(
            (validSize and 0xFF).toByte(),
            ((validSize shr 8) and 0xFF).toByte(),
            ((validSize shr 16) and 0xFF).toByte(),
            ((validSize shr 24) and 0xFF).toByte(),
         )
      }


      fun decodeInt(data: List<Byte>): Int {

         // Input shorter than four bytes gives 0 and bytes past the fourth are ignored. Masking
         // with 0xFF undoes sign extension, so [0x02, 0x01, 0x00, 0x00] gives 2 + 256 = 258, and a
         // top byte of 0x80 or more gives a negative Int.
         if (data.size < 4) {
            return 0
         } else {
            return (data[0].toInt() and 0xFF) +
                     ((data[1].toInt() and 0xFF) shl 8) +
                     ((data[2].toInt() and 0xFF) shl 16) +
                     ((data[3].toInt() and 0xFF) shl 24)

         }
      }

      // Little-endian, 2 bytes; negative sizes are encoded as 0.
      fun encodeShort(size: Int): List<Byte> {

         // Only the low 16 bits are kept, so 65536 encodes as [0x00, 0x00].
         val validSize = if (size >= 0) size else 0

         return listOf(
            (validSize and 0xFF).toByte(),
            ((validSize shr 8) and 0xFF).toByte(),
         )
      }

      fun decodeShort(data: List<Byte>): Int {

         // The result lies in 0..65535, and input shorter than two bytes gives 0.
         if (data.size < 2) {
            return 0
         } else {
            return (data[0].toInt() and 0xFF) +
                     ((data[1].toInt() and 0xFF) shl 8)
         }
      }

      /**
       * The last chunk may be shorter: 10 bytes with chunkSize 4 give chunks of 4, 4 and 2, and
       * empty data gives an empty list. chunkSize must be positive, because with 0 the offset
       * would never advance.
       */
      fun chunk(data: ByteArray, chunkSize: Int): List<ByteArray> {

         val chunks: MutableList<ByteArray> = mutableListOf()
         var offset = 0

         while (offset < data.size) {
            val endIndex = (offset + chunkSize).coerceAtMost(data.size)
            val chunk = data.copyOfRange(offset, endIndex)
            chunks.add(chunk)
            offset = endIndex
         }
         return chunks
      }
   }
}
