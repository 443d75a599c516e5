package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.rawport.RawPort

/**
 * Finds out which model is behind a raw port. Subclasses set detectionInformation and emulation
 * in discover. modelDetectionInformation detects on first use, within timeout, when detect has not
 * been called.
 */
internal abstract class BasePrinterSpec(open val port: RawPort) {
    var detectionInformation: ModelDetectionInformation = ModelDetectionInformation(StarPrinterModel.Unknown)
    var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
    var timeout: Int = 0
    private var detected = false

    val modelDetectionInformation: ModelDetectionInformation
        get() {
            if (!detected) {
                detect(timeout)
            }
            return detectionInformation
        }

    abstract fun discover(timeoutMillSeconds: Int)

    fun detect(timeout: Int) {
        discover(timeout)
        detected = true
    }
}
