/*
 * Holds the model spec table and the lookups built on it. buildSpecMap joins the shared
 * PrinterSpecs.specsByModel map with five more model entries. Each find function hands that table
 * to a PrinterSpecs matching routine, which turns a Bluetooth, product, model, extended model,
 * firmware or peripheral name into detection information. The StarPrinterModel extension
 * properties go the other way: each reads one field of a model's spec, with a fixed fallback for a
 * model missing from the table.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.command.CommandSpec
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation

/**
 * Builds a new map on every call and caches nothing, so every lookup and property below rebuilds
 * it. With Kotlin map plus, an entry here replaces a same-keyed entry from specsByModel, and the
 * result keeps the left map's order followed by any new keys.
 */
internal fun PrinterProfile.Companion.buildSpecMap(): Map<StarPrinterModel, PrinterSpec> {
    return PrinterSpecs.specsByModel + linkedMapOf(
        StarPrinterModel.SM_S230i to PrinterSpec(
            emulation = StarPrinterEmulation.StarPRNT,
            starXpandCommandParserModelName = "SM_S230i",
            firmwareNamePattern = "^SM-S23[0-9]I.*" to null,
            productIds = listOf(0x43),
            productNamePattern = "^Star SM-S23[0-9]i.*" to null,
        ),
        StarPrinterModel.FVP10 to PrinterSpec(
            emulation = StarPrinterEmulation.StarLine,
            starXpandCommandParserModelName = "FVP10",
            firmwareNamePattern = "^FVP10.*" to null,
            deviceModelPattern = "^FVP10 \\(STR_T-001\\)$" to null,
            productIds = listOf(0x09),
            productNamePattern = "^Star FVP10" to null,
            isGetStatusViaTcp9100 = true,
            detectModelByExModelName = false,
        ),
        StarPrinterModel.BSC10 to PrinterSpec(
            emulation = StarPrinterEmulation.EscPos,
            starXpandCommandParserModelName = "BSC10",
            firmwareNamePattern = "^BSC10(BR| LAN| LAN BR)?(B1N|B4N)?Ver.*" to null,
            deviceModelPattern = "^BSC[0-9]{2}.*\\(ESP-001\\)$" to null,
            productIds = listOf(0x0b),
            productNamePattern = "^Star BSC[0-9]{2}.*" to null,
        ),
        StarPrinterModel.TSP043 to PrinterSpec(
            emulation = StarPrinterEmulation.EscPos,
            starXpandCommandParserModelName = "TSP043",
            firmwareNamePattern = "^TSP043.*" to null,
            deviceModelPattern = "^TSP043 \\(ESP-001\\)$" to null,
            productIds = listOf(0x0b),
            productNamePattern = "^Star TSP043.*" to null,
        ),
        StarPrinterModel.TUP500 to PrinterSpec(
            emulation = StarPrinterEmulation.StarLine,
            starXpandCommandParserModelName = "TUP500",
            firmwareNamePattern = "^TB5.*" to null,
            deviceModelPattern = "^TUP5[0-9]{2} \\(STR_T-001\\)$" to null,
            productIds = listOf(0x01),
            productNamePattern = "^TUP5[0-9]{2} \\(STR_T-001\\)$" to null,
            isGetStatusViaTcp9100 = true,
        )
    )
}

/**
 * Each find function delegates to the matching PrinterSpecs routine with a freshly built table;
 * the result when nothing matches is decided there.
 */
internal fun PrinterProfile.Companion.findByBluetoothName(bluetoothDeviceName: String): ModelDetectionInformation {
    return PrinterSpecs.matchByBluetoothName(bluetoothDeviceName, buildSpecMap())
}

/**
 * productID defaults to null, so callers that have no product id can leave it out.
 */
internal fun PrinterProfile.Companion.findByProductName(productName: String?, productID: Int? = null): ModelDetectionInformation {
    return PrinterSpecs.matchByProductName(productName, productID, buildSpecMap())
}

internal fun PrinterProfile.Companion.findByModelName(deviceModel: String?): ModelDetectionInformation {
    return PrinterSpecs.matchByModel(deviceModel, buildSpecMap())
}

/**
 * Called by LAN detection after a model-name match whose model asks for refinement; a null is
 * passed to PrinterSpecs unchanged.
 */
internal fun PrinterProfile.Companion.findByExModelName(exModelName: String?): ModelDetectionInformation {
    return PrinterSpecs.matchByExModelName(exModelName, buildSpecMap())
}

internal fun PrinterProfile.Companion.findByFirmwareName(firmwareName: String): ModelDetectionInformation {
    return PrinterSpecs.matchByFirmwareName(firmwareName, buildSpecMap())
}

internal fun PrinterProfile.Companion.findByPeripheralName(peripheralName: String): ModelDetectionInformation {
    return PrinterSpecs.matchByPeripheralName(peripheralName, buildSpecMap())
}

/**
 * A model not in the table yields null here. The Boolean properties below fall back to false,
 * emulation falls back to Unknown and the Bluetooth LE connect delay falls back to 0.
 */
internal val StarPrinterModel.modelName: String?
    get() = PrinterSpec.buildSpecMap()[this]?.getStarXpandCommandParserModelName()

internal val StarPrinterModel.isGetStatusViaTcp9100: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isGetStatusViaTcp9100() ?: false

internal val StarPrinterModel.isLegacyUsb: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isLegacyUsb() ?: false

internal val StarPrinterModel.minimumRsVersion: String?
    get() {
        // Unknown models fall back to the first command version
        val spec = PrinterSpec.buildSpecMap()[this] ?: return CommandSpec.Version.V1_0_0.text
        // A known model returns its own value, which may be null, without the V1_0_0 fallback.
        return spec.getMinimumRsVersion()
    }

internal val StarPrinterModel.isAutoSwitchInterfaceSupport: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isSupportAutoSwitchInterface() ?: false

internal val StarPrinterModel.isInputDeviceSupport: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isSupportInputDevice() ?: false

internal val StarPrinterModel.isGetCommandAvailableInformationSupport: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isSupportGetCommandAvailableInformation() ?: false

internal val StarPrinterModel.isDisplaySupport: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isSupportDisplay() ?: false

internal val StarPrinterModel.isPortOpenSupport: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isSupportPortOpen() ?: false

internal val StarPrinterModel.isSpoolPrintSupport: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isSupportSpoolPrint() ?: false

internal val StarPrinterModel.isStarConfigSupport: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isSupportStarConfig() ?: false

internal val StarPrinterModel.isBluetoothLeWriteWithoutResponse: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isBluetoothLeWriteWithoutResponse() ?: false

internal val StarPrinterModel.isDetectModelByExModelName: Boolean
    get() = PrinterSpec.buildSpecMap()[this]?.isDetectModelByExModelName() ?: false

internal val StarPrinterModel.firmwareUpdateCapability: PrinterFlags?
    get() = PrinterSpec.buildSpecMap()[this]?.getFirmwareUpdateCapability()

internal val StarPrinterModel.emulation: StarPrinterEmulation
    get() = PrinterSpec.buildSpecMap()[this]?.getEmulation() ?: StarPrinterEmulation.Unknown

internal val StarPrinterModel.bluetoothLeConnectDelay: Int
    get() = PrinterSpec.buildSpecMap()[this]?.getBluetoothLeConnectDelay() ?: 0
