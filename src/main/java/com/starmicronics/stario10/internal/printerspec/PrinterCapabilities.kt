package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel

/*
 * What a model supports, as the ports, controls and monitors ask for it; each reads the model's
 * entry through the properties of PrinterSpecKt.kt (false, 0 or null for a model without one).
 */

internal fun StarPrinterModel.isPortOpenSupported(): Boolean = isPortOpenSupport

internal fun StarPrinterModel.isAutoSwitchInterfaceSupported(): Boolean = isAutoSwitchInterfaceSupport

internal fun StarPrinterModel.isBluetoothLeWriteWithoutResponse(): Boolean = isBluetoothLeWriteWithoutResponse

internal fun StarPrinterModel.getBluetoothLeConnectDelay(): Int = bluetoothLeConnectDelay

internal fun StarPrinterModel.isSpoolPrintSupported(): Boolean = isSpoolPrintSupport

internal fun StarPrinterModel.isStarConfigSupported(): Boolean = isStarConfigSupport

internal fun StarPrinterModel.isGetCommandAvailableInformationSupported(): Boolean = isGetCommandAvailableInformationSupport

internal fun StarPrinterModel.isDetectModelByExModelName(): Boolean = isDetectModelByExModelName

internal fun StarPrinterModel.getEmulation(): StarPrinterEmulation = emulation

internal fun isDisplaySupported(model: StarPrinterModel): Boolean = model.isDisplaySupport

internal fun isInputDeviceSupported(model: StarPrinterModel): Boolean = model.isInputDeviceSupport

internal fun isGetStatusViaTcp9100(model: StarPrinterModel): Boolean = model.isGetStatusViaTcp9100

internal fun isLegacyUsb(model: StarPrinterModel): Boolean = model.isLegacyUsb

internal fun getModelName(model: StarPrinterModel): String? = model.modelName

/**
 * The minimum firmware (RS) version of the model; "" when its entry sets none.
 */
internal fun getMinimumRsVersion(model: StarPrinterModel): String = model.minimumRsVersion ?: ""

internal fun getFirmwareUpdateCapability(model: StarPrinterModel): PrinterFlags? = model.firmwareUpdateCapability
