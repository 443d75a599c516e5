/*
 * Turns each client delegate into the wrapper that forwards monitor events to it, or into null
 * when no delegate is given. Printer and drawer wrappers depend only on the delegate. Input device
 * and display wrappers are built only when the printer model supports that device, which is why
 * DeviceMonitor rebuilds them when its model changes.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerspec.isDisplaySupported
import com.starmicronics.stario10.internal.printerspec.isInputDeviceSupported

/** Object used to wrap communication with client-assigned delegates. */
internal class DelegateWrapperFactory {
    companion object {
        fun wrapPrinter(delegate: PrinterDelegate?): DelegateWrapper? {
            return if (delegate != null) PrinterWrapper(delegate) else null
        }

        fun wrapDrawer(delegate: DrawerDelegate?): DelegateWrapper? {
            return if (delegate != null) DrawerMonitor(delegate) else null
        }

        fun wrapInputDevice(
            delegate: InputDeviceDelegate?,
            model: StarPrinterModel
        ): DelegateWrapper? {
            // A delegate on a model without input device support yields null, the same as having
            // no delegate.
            if (delegate != null && isInputDeviceSupported(model)) {
                return InputDeviceMonitor(delegate)
            } else {
                return null
            }
        }

        fun wrapDisplay(
            delegate: DisplayDelegate?,
            model: StarPrinterModel
        ): DelegateWrapper? {
            // As with input devices, a model without display support yields null even when a
            // delegate is given.
            if (delegate != null && isDisplaySupported(model)) {
                return DisplayMonitor(delegate)
            } else {
                return null
            }
        }
    }
}
