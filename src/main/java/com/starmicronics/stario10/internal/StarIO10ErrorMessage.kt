/*
 * Defines the library's error catalogue: each constant pairs a numeric id with an English message.
 * Ids are grouped by thousands per category. Code reads a message either directly through a
 * constant's errorText or by id through findMessage, which falls back to UnknownError's text.
 * describeUnexpectedState builds a message naming a code location. It gets a stack frame from
 * StackLocator.findCaller, passing this enum's class name, and formats that frame's line, class
 * and method.
 */
package com.starmicronics.stario10.internal

import com.starmicronics.stario10.internal.util.StackLocator

/**
 * errorId is what findMessage matches on, so each id must stay distinct. With duplicates, only the
 * first constant's text would ever be returned by id.
 */
internal enum class StarIO10ErrorMessage(val errorId: Int, val errorText: String) {

    /**
     * Ids 0 to 5 cover general failures such as an unsupported model, an invalid identifier or an
     * out-of-range argument.
     */
    UnknownError                                    (  0, "Unknown error."),
    LoadLibraryFailed                               (  1, "Load library failed."),
    NotSupportedModel                               (  2, "Not supported model."),
    InvalidIdentifier                               (  3, "Invalid identifier."),
    AlreadyStarted                                  (  4, "Already started."),
    SpecifiedArgumentValueIsOutOfSpecification      (  5, "Specified argument value is out of specification."),

    /**
     * The 1000 range covers device and connection state, including open, read, write, close and
     * timeout failures.
     */
    DeviceHasError                                  ( 1000, "Device has error."),
    PrinterIsHoldingPaper                           ( 1001, "Printer is holding paper."),
    PrintTimedOut                                   ( 1002, "Print timed out."),
    DeviceNotFound                                  ( 1003, "Device not found."),
    DeviceNotFoundCallClose                         ( 1004, "Device not found. Connect the USB cable or turn on the device (if the StarPrinter instance has been opened, call the closeAsync method first), and try again."),
    AlreadyOpened                                   ( 1005, "Already Opened."),
    OpenFailed                                      ( 1006, "Open failed."),
    TheDeviceIsInUseByAnotherProcess                ( 1007, "The device is in use by another process."),
    TheDeviceIsInUseByAnotherHost                   ( 1008, "The device is in use by another host."),
    BadResponseFromDevice                           ( 1009, "Bad response from device."),
    RequestTimedOut                                 ( 1010, "Request timed out."),
    NotOpened                                       ( 1011, "Not opened."),
    InitializeFailed                                ( 1012, "Initialize failed."),
    WriteFailed                                     ( 1013, "Write failed."),
    ReadFailed                                      ( 1014, "Read failed."),
    CloseFailed                                     ( 1015, "Close failed."),
    DeviceIoControlFailed                           ( 1016, "Device IO Control failed."),
    MethodNotAvailableDuringMonitoringPrinter       ( 1017, "Method not available during monitoring printer."),

    /**
     * The 2000 range covers interface availability and support, including Bluetooth LE pairing.
     */
    BluetoothUnavailable                            ( 2000, "Bluetooth unavailable."),
    NetworkUnavailable                              ( 2001, "Network unavailable."),
    UsbUnavailable                                  ( 2002, "USB unavailable."),
    InterfaceIsNotSpecified                         ( 2003, "Interface is not specified."),
    NotSupportedInterface                           ( 2004, "Not supported interface."),
    BluetoothLeDeviceIsNotPaired                    ( 2005, "Bluetooth LE device is not paired. Please complete the pairing process before trying again."),

    /**
     * The 3000 range covers the spooler and job ids.
     */
    SpoolerIsDisabled                               ( 3000, "Spooler is disabled."),
    SpoolerBufferIsNotEnough                        ( 3001, "Spooler buffer is not enough."),
    JobIdNotExist                                   ( 3002, "Specified JobID does not exist."),

    /**
     * The 4000 range covers passwords.
     */
    InvalidPassword                                 ( 4000, "Invalid password."),
    NeedToChangePassword                            ( 4001, "Need to change password."),

    JsonFormatError                                 ( 5000, "JSON format error."),

    /**
     * The 6000 range covers Star Configuration data.
     */
    StarConfigFormatError                           ( 6000, "Star Configuration format error."),
    StarConfigParameterError                        ( 6001, "Star Configuration parameter error."),
    StarConfigSpecifiedFileError                    ( 6002, "Star Configuration specified file error."),

    /**
     * The 7000 range covers template printing field data and replacing specifiers.
     */
    TemplatePrintInvalidJsonFormat                  ( 7000, "Field data is Invalid JSON format."),
    TemplatePrintInvalidNumberFormatSpecifier       ( 7001, "Number format specifier is out of specification."),
    TemplatePrintDifferentArrayReplacingSpecifier   ( 7002, "There are replacing specifiers that indicate different array field data."),
    TemplatePrintNonAsciiReplacingSpecifier         ( 7003, "Replacing specifier contains Non-ASCII character."),

    /**
     * The 8000 range covers communication with the cloud server.
     */
    CouldNotConnectToServer                         ( 8000, "Could not connect to the Star Micronics cloud server."),
    ServerUrlError                                  ( 8001, "The requested url may be incorrect."),
    ServerRequestParameterError                     ( 8002, "The requested parameters may be incorrect."),
    ServerAuthenticationError                       ( 8003, "Server authentication error.");

    companion object {
        fun findMessage(messageId: Int): String {
            // Scans all constants in declaration order. An id that is not defined, such as 999 or
            // a negative value, yields "Unknown error.".
            return values().firstOrNull { it.errorId == messageId }?.errorText ?: UnknownError.errorText
        }

        fun describeUnexpectedState(): String {
            val stackTraceElement = StackLocator.findCaller("com.starmicronics.stario10.internal.StarIO10ErrorMessage")
            return "Unexpected state at line ${stackTraceElement?.lineNumber ?: 0} of ${stackTraceElement?.className ?: "Unknown"}#${stackTraceElement?.methodName ?: "Unknown"}."
        }
    }
}
