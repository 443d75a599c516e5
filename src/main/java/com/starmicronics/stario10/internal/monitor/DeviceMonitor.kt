/*
 * Keeps the four client delegates of a device, one per kind, and rebuilds the matching forwarding
 * wrapper each time a delegate or the printer model is set. Input device and display wrappers
 * depend on the model, so setting the model rebuilds all four wrappers from the current delegates.
 * Any exception raised while a wrapper is built is logged and rethrown as
 * StarIO10UnknownException. The task methods do nothing here, and connect and disconnect are open,
 * empty hooks.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.AbstractTask
import com.starmicronics.stario10.internal.util.CancellationToken
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the client-assigned delegates of a device together with the wrappers that forward
 * monitoring results to them.
 */
internal open class DeviceMonitor(
    val mutex: Mutex,
) : AbstractTask() {
    /**
     * Starts as Unknown, so input device and display wrappers built before the model setter runs
     * are built for Unknown.
     */
    private var printerModel: StarPrinterModel = StarPrinterModel.Unknown

    var printerPort: PrinterPort? = null

    /** Wrapper forwarding to [printerDelegate]. */
    var printerWrapper: PrinterWrapper? = null

    /** Wrapper forwarding to [drawerDelegate]. */
    var drawerWrapper: DrawerMonitor? = null

    /** Wrapper forwarding to [inputDeviceDelegate]. */
    var inputWrapper: InputDeviceMonitor? = null

    /** Wrapper forwarding to [displayDelegate]. */
    var displayWrapper: DisplayMonitor? = null

    /** Printer delegate assigned by clients; setting it rebuilds [printerWrapper]. */
    var printerDelegate: PrinterDelegate? = null
        set(value) {
            // The delegate is stored before wrapping, and a null value makes the factory return
            // null, which clears the wrapper as well.
            field = value
            try {
                // The as? cast yields null if the factory returns a different wrapper type, so the
                // field never holds a mismatched type.
                printerWrapper = DelegateWrapperFactory.wrapPrinter(value) as? PrinterWrapper
            } catch (ex: Exception) {
                // The caught exception is replaced, not attached, so callers and the log see only
                // the unexpected-state error.
                val unknownError = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                val logger = Logger.newLogger(this)
                logger.logInfo { Logger.formatError(unknownError) }
                throw unknownError
            }
        }

    /** Drawer delegate assigned by clients; setting it rebuilds [drawerWrapper]. */
    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            try {
                this.drawerWrapper = DelegateWrapperFactory.wrapDrawer(value) as? DrawerMonitor
            } catch (ex: Exception) {
                val unknownError = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                val logger = Logger.newLogger(this)
                logger.logInfo { Logger.formatError(unknownError) }
                throw unknownError
            }
        }

    /** Input device delegate assigned by clients; setting it rebuilds [inputWrapper]. */
    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            try {
                // Built with the current printerModel, so the result can change once model is set.
                this.inputWrapper =
                    DelegateWrapperFactory.wrapInputDevice(
                        value,
                        printerModel
                    ) as? InputDeviceMonitor
            } catch (ex: Exception) {
                val unknownError = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                val logger = Logger.newLogger(this)
                logger.logInfo { Logger.formatError(unknownError) }
                throw unknownError
            }
        }

    /** Display delegate assigned by clients; setting it rebuilds [displayWrapper]. */
    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            try {
                this.displayWrapper =
                    DelegateWrapperFactory.wrapDisplay(value, printerModel) as? DisplayMonitor
            } catch (ex: Exception) {
                val unknownError = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                val logger = Logger.newLogger(this)
                logger.logInfo { Logger.formatError(unknownError) }
                throw unknownError
            }
        }

    var statusListener: BaseMonitor? = null

    /** Setting the model rebuilds all delegate wrappers, as some of them depend on the model. */
    var model: StarPrinterModel
        get() = printerModel
        set(value) {
            // Stored before rebuilding so that wrapInputDevice and wrapDisplay see the new model.
            printerModel = value
            try {
                // Printer and drawer wrappers are rebuilt too, although they do not use the model.
                // Each rebuild replaces the wrapper object and drops its state; for example, a
                // DisplayMonitor's remembered connection state starts again from null.
                this.printerWrapper = DelegateWrapperFactory.wrapPrinter(printerDelegate) as? PrinterWrapper
                this.drawerWrapper = DelegateWrapperFactory.wrapDrawer(drawerDelegate) as? DrawerMonitor
                this.inputWrapper =
                    DelegateWrapperFactory.wrapInputDevice(
                        inputDeviceDelegate,
                        printerModel
                    ) as? InputDeviceMonitor
                this.displayWrapper =
                    DelegateWrapperFactory.wrapDisplay(displayDelegate, printerModel) as? DisplayMonitor
            } catch (ex: Exception) {
                val unknownError = StarIO10UnknownException(StarIO10ErrorMessage.describeUnexpectedState())
                val logger = Logger.newLogger(this)
                logger.logInfo { Logger.formatError(unknownError) }
                throw unknownError
            }
        }

    /**
     * Clears all delegates, then assigns each given object to the delegate property of its type.
     */
    fun assignDelegates(delegates: List<Any?>) {
        // Clearing first means any kind missing from the list ends up null, and each clear also
        // nulls its wrapper.
        this.printerDelegate = null
        this.drawerDelegate = null
        this.displayDelegate = null
        this.inputDeviceDelegate = null

        // Later entries of the same kind replace earlier ones. An object implementing several
        // delegate interfaces goes only to the first matching branch, in the order printer,
        // drawer, display, input device; nulls and other types are ignored.
        for (delegate in delegates) {
            when (delegate) {
                is PrinterDelegate -> printerDelegate = delegate
                is DrawerDelegate -> drawerDelegate = delegate
                is DisplayDelegate -> displayDelegate = delegate
                is InputDeviceDelegate -> inputDeviceDelegate = delegate
            }
        }
    }

    /**
     * The task body and cleanup are empty here.
     */
    override suspend fun execute(cancellationToken: CancellationToken) = Unit

    override fun cleanup() = Unit

    open fun connect() = Unit

    open fun disconnect() = Unit
}
