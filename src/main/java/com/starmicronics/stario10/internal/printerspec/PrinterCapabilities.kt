package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel

/*
 * What a model supports, as the ports, controls and monitors ask for it; each reads the model's
 * entry through the properties of PrinterSpecKt.kt (false, 0 or null for a model without one).
 */

internal fun StarPrinterModel.isCoverSupported(): Boolean = isCoverSupport

internal fun StarPrinterModel.isCutterSupported(): Boolean = isCutterSupport

internal fun StarPrinterModel.isLegacyProtocol(): Boolean = isLegacyProtocol

internal fun StarPrinterModel.getBufferSize(): Int = bufferSize

internal fun StarPrinterModel.isLabelSupported(): Boolean = isLabelSupport

internal fun StarPrinterModel.isNetworkSupported(): Boolean = isNetworkSupport

internal fun StarPrinterModel.isBuzzerSupported(): Boolean = isBuzzerSupport

internal fun StarPrinterModel.isRasterSupported(): Boolean = isRasterSupport

internal fun StarPrinterModel.getEmulation(): StarPrinterEmulation = emulation

internal fun isDisplaySupported(model: StarPrinterModel): Boolean = model.isDisplaySupport

internal fun isInputDeviceSupported(model: StarPrinterModel): Boolean = model.isInputDeviceSupport

internal fun isWifiSupported(model: StarPrinterModel): Boolean = model.isWifiSupport

internal fun isBluetoothSupported(model: StarPrinterModel): Boolean = model.isBluetoothSupport

internal fun getModelName(model: StarPrinterModel): String? = model.modelName

/**
 * The minimum firmware (RS) version of the model; "" when its entry sets none.
 */
internal fun getFirmwareName(model: StarPrinterModel): String = model.firmwareName ?: ""

internal fun getPrinterInfo(model: StarPrinterModel): PrinterFlags? = model.printerInfo
