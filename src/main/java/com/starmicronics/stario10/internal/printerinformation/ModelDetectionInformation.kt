package com.starmicronics.stario10.internal.printerinformation

import com.starmicronics.stario10.StarPrinterModel

/**
 * The model a name or reply was matched to. modelEstimated is set when only a loose pattern
 * matched (the model is estimated), fallbackModel when the model comes from a Bluetooth device
 * name (a fallback). Either way the model is provisional, and an open detects it again from the
 * printer.
 */
internal data class ModelDetectionInformation(
    val model: StarPrinterModel,
    val modelEstimated: Boolean = false,
    val fallbackModel: Boolean = false,
) {
    fun isModelEstimated(): Boolean = modelEstimated

    fun isFallbackModel(): Boolean = fallbackModel

    val isProvisional: Boolean
        get() = isModelEstimated() || isFallbackModel()
}
