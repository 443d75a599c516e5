package com.starmicronics.stario10

/**
 * More about the last failed call of a StarPrinter: for an auto-switch open, the error each
 * interface gave (null for an interface that was not tried or gave no StarIO10Exception).
 */
class StarIO10ErrorDetail {
    var autoSwitchInterfaceOpenErrors: Map<InterfaceType, StarIO10Exception?> = mapOf()
        internal set
}
