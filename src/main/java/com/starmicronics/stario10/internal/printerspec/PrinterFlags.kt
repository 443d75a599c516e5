package com.starmicronics.stario10.internal.printerspec

/**
 * A model's firmware update capability as the model table gives it: three flags, of which only
 * the last, whether the model needs the extended update procedure, is read.
 */
internal class PrinterFlags(
    supportsFirmwareUpdate: Boolean,
    supportsFirmwareUpdateFromHost: Boolean,
    val supportsExtendedFirmwareUpdate: Boolean,
)
