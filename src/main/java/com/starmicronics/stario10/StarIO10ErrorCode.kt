package com.starmicronics.stario10

/**
 * Tells apart the causes that share one exception type; None when the type says enough.
 */
enum class StarIO10ErrorCode {
    None,
    DeviceHasError,
    PrinterHoldingPaper,
    PrintingTimeout,
    BluetoothUnavailable,
    NetworkUnavailable,
    UsbUnavailable,
    BluetoothLeDeviceIsNotPaired,
    SpoolerIsDisabled,
    SpoolerBufferIsNotEnough,
    SpoolerJobIdNotExists,
    InvalidPassword,
    NeedToChangePassword,
    JsonFormatError,
    StarConfigurationFormatError,
    StarConfigurationParameterError,
    StarConfigurationSpecifiedFileError,
}
