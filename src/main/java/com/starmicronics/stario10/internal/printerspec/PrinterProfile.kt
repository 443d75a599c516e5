/*
 * Holds the fixed settings for one printer model: its emulation, the model name handed to the
 * StarXpand command parser, name and product-ID patterns, Bluetooth LE timing, and capability
 * flags. Every value is set once through the constructor and read back through a matching getter,
 * so a profile cannot change after it is built. The typealias below lets the same class be used
 * under the name PrinterSpec.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.internal.command.CommandSpec

/**
 * Only emulation, starXpandCommandParserModelName and firmwareNamePattern must be given. The
 * patterns and productIds default to null, bluetoothLeConnectDelay to 0, minimumRsVersion to the
 * text of CommandSpec.Version.V1_0_0, and every flag to false except supportPortOpen.
 */
internal class PrinterProfile(
    private val emulation: StarPrinterEmulation,
    private val starXpandCommandParserModelName: String,
    private val firmwareNamePattern: Pair<String, String?>,
    private val deviceModelPattern: Pair<String, String?>? = null,
    private val exModelNamePattern: Pair<String, String?>? = null,
    private val detectModelByExModelName: Boolean = false,
    private val minimumRsVersion: String = CommandSpec.Version.V1_0_0.text,
    private val bluetoothDeviceNamePattern: Pair<String, String?>? = null,
    private val peripheralNamePattern: Pair<String, String?>? = null,
    private val productIds: List<Int>? = null,
    private val isNeedToCheckProductId: Boolean = false,
    private val productNamePattern: Pair<String, String?>? = null,
    private val legacyUsb: Boolean = false,
    private val isGetStatusViaTcp9100: Boolean = false,
    private val bluetoothLeWriteWithoutResponse: Boolean = false,
    private val bluetoothLeConnectDelay: Int = 0,
    private val supportAutoSwitchInterface: Boolean = false,
    private val supportInputDevice: Boolean = false,
    private val supportDisplay: Boolean = false,
    private val supportPortOpen: Boolean = true,
    private val supportSpoolPrint: Boolean = false,
    private val supportStarConfig: Boolean = false,
    private val supportGetCommandAvailableInformation: Boolean = false,
    private val firmwareUpdateCapability: PrinterFlags? = null
) {
    fun getBluetoothDeviceNamePattern(): Pair<String, String?>? {
        return bluetoothDeviceNamePattern
    }

    /**
     * Returns 0 unless the profile sets a delay; the unit is not fixed here.
     */
    fun getBluetoothLeConnectDelay(): Int {
        return bluetoothLeConnectDelay
    }

    fun isBluetoothLeWriteWithoutResponse(): Boolean {
        return bluetoothLeWriteWithoutResponse
    }

    fun isDetectModelByExModelName(): Boolean {
        return detectModelByExModelName
    }

    /**
     * Null when the profile gives no device model pattern; the same holds for each other nullable
     * pattern getter.
     */
    fun getDeviceModelPattern(): Pair<String, String?>? {
        return deviceModelPattern
    }

    fun getEmulation(): StarPrinterEmulation {
        return emulation
    }

    fun getExModelNamePattern(): Pair<String, String?>? {
        return exModelNamePattern
    }

    fun getFirmwareNamePattern(): Pair<String, String?> {
        return firmwareNamePattern
    }

    fun getFirmwareUpdateCapability(): PrinterFlags? {
        return firmwareUpdateCapability
    }

    fun isLegacyUsb(): Boolean {
        return legacyUsb
    }

    fun getMinimumRsVersion(): String {
        return minimumRsVersion
    }

    fun getPeripheralNamePattern(): Pair<String, String?>? {
        return peripheralNamePattern
    }

    /**
     * Returns null when no IDs were given; isNeedToCheckProductId is a separate flag and does not
     * depend on whether this list is set.
     */
    fun getProductIds(): List<Int>? {
        return productIds
    }

    fun getProductNamePattern(): Pair<String, String?>? {
        return productNamePattern
    }

    fun getStarXpandCommandParserModelName(): String {
        return starXpandCommandParserModelName
    }

    fun isSupportAutoSwitchInterface(): Boolean {
        return supportAutoSwitchInterface
    }

    fun isSupportDisplay(): Boolean {
        return supportDisplay
    }

    fun isSupportGetCommandAvailableInformation(): Boolean {
        return supportGetCommandAvailableInformation
    }

    fun isSupportInputDevice(): Boolean {
        return supportInputDevice
    }

    /**
     * This is the only capability that is on by default, so a profile must pass false to turn it
     * off.
     */
    fun isSupportPortOpen(): Boolean {
        return supportPortOpen
    }

    fun isSupportSpoolPrint(): Boolean {
        return supportSpoolPrint
    }

    fun isSupportStarConfig(): Boolean {
        return supportStarConfig
    }

    fun isGetStatusViaTcp9100(): Boolean {
        return isGetStatusViaTcp9100
    }

    fun isNeedToCheckProductId(): Boolean {
        return isNeedToCheckProductId
    }

    /**
     * An empty named companion lets other code declare extension members on
     * PrinterProfile.Companion.
     */
    companion object Companion
}

/**
 * The model record that the matchers and PrinterSpecKt.kt work on.
 */
internal typealias PrinterSpec = PrinterProfile
