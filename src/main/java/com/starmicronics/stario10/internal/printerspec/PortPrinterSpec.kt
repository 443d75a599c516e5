/*
 * Identifies the model behind a LAN port and records its detection information and emulation. It
 * reads the port's cached network-interface data, or runs a LAN discovery for this one identifier
 * within the timeout, then matches the reported device model name.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.rawport.LanPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.LanDiscoveryManager

internal class PortPrinterSpec(override val port: LanPort) : BasePrinterSpec(port) {

    override fun discover(timeoutMillSeconds: Int) {
        val nicInformation = port.nicInformation ?: LanDiscoveryManager.findPrinter(mutableListOf(this.port.identifier), timeoutMillSeconds)
        var info: ModelDetectionInformation =
            PrinterSpec.findByModelName(nicInformation.deviceModel)
        // Refine the match with the extended model name when the matched model asks for it
        if (info.model.isDetectModelByExModelName) {
            info =
                PrinterSpec.findByExModelName(nicInformation.nameDetail.orEmpty())
        }
        // Assigned before emulation, because the next line reads the emulation back from it.
        this.detectionInformation = info
        this.emulation = detectionInformation.model.emulation
    }
}
