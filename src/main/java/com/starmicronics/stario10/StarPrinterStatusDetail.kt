/*
 * Holds the drawer and external device values decoded from a printer status. Only code in this
 * module sets them, and every one starts as null. toString lists all thirteen values in
 * declaration order.
 */
package com.starmicronics.stario10

/**
 * Drawer and external device details of a status. A value is null when the printer does not
 * report it.
 */
open class StarPrinterStatusDetail {
    /**
     * The internal setter leaves the value read-only to callers; StarPrinterStatusDetailInternal
     * sets it while decoding the status bytes.
     */
    var drawerOpenError: Boolean? = null; internal set
    /**
     * Drawers 1 to 4 each have an opened method and an open/close signal; a null pair means that
     * drawer was not reported.
     */
    var drawer1OpenedMethod: DrawerOpenedMethod? = null; internal set
    var drawer1OpenCloseSignal: Boolean? = null; internal set
    var drawer2OpenedMethod: DrawerOpenedMethod? = null; internal set
    var drawer2OpenCloseSignal: Boolean? = null; internal set
    var drawer3OpenedMethod: DrawerOpenedMethod? = null; internal set
    var drawer3OpenCloseSignal: Boolean? = null; internal set
    var drawer4OpenedMethod: DrawerOpenedMethod? = null; internal set
    var drawer4OpenCloseSignal: Boolean? = null; internal set
    /**
     * External devices 1 to 4 are reported separately; null means the status did not carry that
     * value.
     */
    var externalDevice1Connected: Boolean? = null; internal set
    var externalDevice2Connected: Boolean? = null; internal set
    var externalDevice3Connected: Boolean? = null; internal set
    var externalDevice4Connected: Boolean? = null; internal set

    /**
     * A value that was not reported is printed as "null", so a field is never left out of the
     * text.
     */
    override fun toString(): String {
        return "drawerOpenError : $drawerOpenError" +
               ", drawer1OpenedMethod : $drawer1OpenedMethod" +
               ", drawer1OpenCloseSignal : $drawer1OpenCloseSignal" +
               ", drawer2OpenedMethod : $drawer2OpenedMethod" +
               ", drawer2OpenCloseSignal : $drawer2OpenCloseSignal" +
               ", drawer3OpenedMethod : $drawer3OpenedMethod" +
               ", drawer3OpenCloseSignal : $drawer3OpenCloseSignal" +
               ", drawer4OpenedMethod : $drawer4OpenedMethod" +
               ", drawer4OpenCloseSignal : $drawer4OpenCloseSignal" +
               ", externalDevice1Connected : $externalDevice1Connected" +
               ", externalDevice2Connected : $externalDevice2Connected" +
               ", externalDevice3Connected : $externalDevice3Connected" +
               ", externalDevice4Connected : $externalDevice4Connected"
    }
}
