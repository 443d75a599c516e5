/*
 * Holds a printer status snapshot: five boolean flags that only library-internal code can set,
 * plus a detail object exposed through its public type. The reserved map is rebuilt from the
 * detail's fields on every read, and each read logs a warning. toString prints the five flags but
 * not the detail.
 */
package com.starmicronics.stario10

import android.util.Log
import com.starmicronics.stario10.internal.StarPrinterStatusDetailInternal
import com.starmicronics.stario10.internal.util.ObjectDumper

class StarPrinterStatus {
    /**
     * Starts true, so an instance not yet filled in reads as an error rather than as healthy.
     */
    var hasError            : Boolean = true; internal set
    var coverOpen           : Boolean = false; internal set
    var drawerOpenCloseSignal: Boolean = false; internal set
    var paperEmpty          : Boolean = false; internal set
    var paperNearEmpty      : Boolean = false; internal set

    val detail: StarPrinterStatusDetail
        get() = detailInternal

    internal val detailInternal: StarPrinterStatusDetailInternal = StarPrinterStatusDetailInternal()

    val reserved: Map<String, Any?>
        get() {
            Log.w("StarPrinterStatus", "Reserved parameter.")

            return mutableMapOf<String, Any?>().also {
                it.putAll(ObjectDumper.DumpFormatter.toFieldMap(detailInternal))
            }
        }

    override fun toString(): String {
        return "hasError : $hasError" +
               ", coverOpen : $coverOpen" +
               ", drawerOpenCloseSignal : $drawerOpenCloseSignal" +
               ", paperEmpty : $paperEmpty" +
               ", paperNearEmpty : $paperNearEmpty"
    }
}
