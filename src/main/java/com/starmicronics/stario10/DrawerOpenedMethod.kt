/*
 * The ways a drawer was opened: by hand or by command.
 */
package com.starmicronics.stario10

enum class DrawerOpenedMethod {
    ByHand,
    ByCommand,
}
