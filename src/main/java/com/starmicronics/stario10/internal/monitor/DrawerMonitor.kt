/*
 * Turns printer status updates into drawer delegate callbacks, firing only when drawer-related
 * values differ from the previous update. onStatusUpdate compares the incoming status with the
 * stored lastStatus and lastDetail, reports the open/close signal and the drawer detail subset,
 * then stores the new values. The first update always fires both callbacks because nothing is
 * stored yet. Responses are accepted without parsing and no bytes are ever pending, so only status
 * updates drive this monitor. With a null delegate nothing is called and nothing is logged.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.StarPrinterStatusDetail
import com.starmicronics.stario10.internal.log.Logger

internal class DrawerMonitor(private val drawerDelegate: DrawerDelegate?) : DelegateWrapper {

    /**
     * Holds only the drawer and external-device fields of the status detail; because it is a data
     * class, equality compares exactly these fields, so changes elsewhere in the detail do not
     * trigger onStatusChanged.
     */
    private data class DrawerStatusDetail(
        val drawerOpenError: Boolean?,
        val drawer1OpenedMethod: DrawerOpenedMethod?,
        val drawer1OpenCloseSignal: Boolean?,
        val drawer2OpenedMethod: DrawerOpenedMethod?,
        val drawer2OpenCloseSignal: Boolean?,
        val drawer3OpenedMethod: DrawerOpenedMethod?,
        val drawer3OpenCloseSignal: Boolean?,
        val drawer4OpenedMethod: DrawerOpenedMethod?,
        val drawer4OpenCloseSignal: Boolean?,
        val externalDevice1Connected: Boolean?,
        val externalDevice2Connected: Boolean?,
        val externalDevice3Connected: Boolean?,
        val externalDevice4Connected: Boolean?,
    )

    /**
     * Null until the first status update arrives.
     */
    private var lastStatus: StarPrinterStatus? = null

    /**
     * Kept as the drawer subset rather than the full detail so the comparison in
     * notifyDetailChange ignores unrelated fields.
     */
    private var lastDetail: DrawerStatusDetail? = null

    private fun notifyOpenCloseSignal(openState: Boolean) {
        if (drawerDelegate != null) {
            Logger.newLogger(this).logInfo { Logger.formatParameters(openState) }
        }
        drawerDelegate?.onOpenCloseSignalSwitched(openState)
    }

    private fun notifyStatusChanged(statusDetail: StarPrinterStatusDetail) {
        if (drawerDelegate != null) {
            Logger.newLogger(this).logInfo { Logger.formatParameters(statusDetail) }
        }
        drawerDelegate?.onStatusChanged(statusDetail)
    }

    private fun toDrawerStatusDetail(
        statusDetail: StarPrinterStatusDetail,
    ): DrawerStatusDetail {
        return DrawerStatusDetail(
            drawerOpenError = statusDetail.drawerOpenError,
            drawer1OpenedMethod = statusDetail.drawer1OpenedMethod,
            drawer1OpenCloseSignal = statusDetail.drawer1OpenCloseSignal,
            drawer2OpenedMethod = statusDetail.drawer2OpenedMethod,
            drawer2OpenCloseSignal = statusDetail.drawer2OpenCloseSignal,
            drawer3OpenedMethod = statusDetail.drawer3OpenedMethod,
            drawer3OpenCloseSignal = statusDetail.drawer3OpenCloseSignal,
            drawer4OpenedMethod = statusDetail.drawer4OpenedMethod,
            drawer4OpenCloseSignal = statusDetail.drawer4OpenCloseSignal,
            externalDevice1Connected = statusDetail.externalDevice1Connected,
            externalDevice2Connected = statusDetail.externalDevice2Connected,
            externalDevice3Connected = statusDetail.externalDevice3Connected,
            externalDevice4Connected = statusDetail.externalDevice4Connected,
        )
    }

    private fun notifyDrawerSignalChange(
        prevStatus: StarPrinterStatus?,
        nextStatus: StarPrinterStatus,
    ) {
        // A null previous status means this is the first update, so the signal is always reported
        // then; afterwards, for example, false to true reports true, while true to true reports
        // nothing.
        if (prevStatus == null || prevStatus.drawerOpenCloseSignal != nextStatus.drawerOpenCloseSignal) {
            notifyOpenCloseSignal(nextStatus.drawerOpenCloseSignal)
        }
    }

    private fun notifyDetailChange(
        prevStatusDetail: DrawerStatusDetail?,
        nextStatus: StarPrinterStatus,
    ) {
        val nextDetail = toDrawerStatusDetail(nextStatus.detail)
        // The change test uses the subset, but the delegate receives the full detail from
        // nextStatus.
        if (prevStatusDetail == null || nextDetail != prevStatusDetail) {
            notifyStatusChanged(nextStatus.detail)
        }
    }

    override fun handleResponse(response: List<Byte>): Boolean {
        // Every response is accepted as handled without being parsed.
        return true
    }

    override fun handleException(exception: StarIO10Exception) {
        if (drawerDelegate != null) {
            Logger.newLogger(this).logInfo { Logger.formatParameters() }
        }
        drawerDelegate?.onCommunicationError(exception)
    }

    /**
     * Both comparisons must run before lastStatus and lastDetail are overwritten below; storing
     * first would make every comparison see equal values and suppress all callbacks.
     */
    override fun onStatusUpdate(status: StarPrinterStatus) {
        notifyDrawerSignalChange(
            prevStatus = lastStatus,
            nextStatus = status,
        )
        notifyDetailChange(
            prevStatusDetail = lastDetail,
            nextStatus = status,
        )

        lastStatus = status
        lastDetail = toDrawerStatusDetail(status.detail)
    }

    /**
     * One shared empty list, so reading pendingBytes allocates nothing.
     */
    private val emptyBytes: List<Byte> = emptyList()

    override val pendingBytes: List<Byte> get() {
        return emptyBytes
    }

    override fun supportsStatus(): Boolean {
        return true
    }
}
