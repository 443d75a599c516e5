/*
 * The interface a spooled job came in on, or Unknown.
 */
package com.starmicronics.stario10

enum class SpoolJobReceivedInterface {
    Unknown,
    Lan,
    Bluetooth,
    Usb,
}
