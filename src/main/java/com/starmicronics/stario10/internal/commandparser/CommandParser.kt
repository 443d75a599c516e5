package com.starmicronics.stario10.internal.commandparser

import com.starmicronics.stario10.WLanSettingServiceStatus
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.util.AddressNormalizer

/**
 * Reads what a printer announces of itself: a LAN search reply (UDP 22222) or, starting with
 * 0xB0 0x01, a BLE advertisement's manufacturer data.
 *
 * A LAN reply is framed as the NIC's setting information: `GS '0' NUL`, a two-byte big-endian
 * length, then the discovery data, `name=value` fields separated by ';' and named after the
 * NicInformation fields (macAddress as 12 hex digits, deviceStatus as hex, flags true/false).
 */
internal class CommandParser : Parser {
    override val bytes: List<Byte> = emptyList()

    var nicInformation = NicInformation()
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (2 <= length && data[0] == 0xB0.toByte() && data[1] == 0x01.toByte()) {
            return parseAdvertisement(data.subList(2, length))
        }
        if (length < 5 || data[0] != 0x1D.toByte() || data[1] != 0x30.toByte() || data[2] != 0x00.toByte()) {
            return ParseResult(ParseState.Failure)
        }
        val dataLength = (data[3].toInt() and 0xFF) * 256 + (data[4].toInt() and 0xFF)
        if (length - 5 < dataLength) {
            return ParseResult(ParseState.Incomplete)
        }
        val nic = NicInformation()
        for (field in String(data.subList(5, 5 + dataLength).toByteArray()).split(';')) {
            val name = field.substringBefore('=')
            val value = field.substringAfter('=', "")
            when (name) {
                "responseVersion" -> nic.responseVersion = value
                "name" -> nic.name = value
                "firmwareVersionMain" -> nic.firmwareVersionMain = value
                "firmwareVersionBoot" -> nic.firmwareVersionBoot = value
                "pldRevision" -> nic.pldRevision = value
                "ipVersion" -> nic.ipVersion = value.toIntOrNull()
                "macAddress" -> nic.macAddress = AddressNormalizer.normalize(value)
                "ipAddress" -> nic.ipAddress = value
                "ipAddressProtocol" -> nic.ipAddressProtocol = value
                "subnetMask" -> nic.subnetMask = value
                "gateway" -> nic.gateway = value
                "configPrint" -> nic.configPrint = value.toBoolean()
                "configIPAddress" -> nic.configIPAddress = value
                "configSubnetMask" -> nic.configSubnetMask = value
                "configGateway" -> nic.configGateway = value
                "dhcp" -> nic.dhcp = value.toBoolean()
                "rarp" -> nic.rarp = value.toBoolean()
                "multiSession" -> nic.multiSession = value.toBoolean()
                "deviceManufacture" -> nic.deviceManufacture = value
                "deviceCommandSet" -> nic.deviceCommandSet = value
                "deviceModel" -> nic.deviceModel = value
                "deviceClass" -> nic.deviceClass = value
                "hostName" -> nic.hostName = value
                "usedPort" -> nic.usedPort = value.toIntOrNull()
                "usedIPAddress" -> nic.usedIPAddress = value
                "deviceStatus" -> nic.deviceStatus = value.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }
                "nameDetail" -> nic.nameDetail = value
                "productSerialNumber" -> nic.productSerialNumber = value
                "uniqueId" -> nic.uniqueId = value
            }
        }
        nicInformation = nic
        return ParseResult(ParseState.Success)
    }

    private var advertisement: List<Byte> = emptyList()

    /**
     * After 0xB0 0x01: a capability byte (bit 0 print service, bit 1 WLAN setting service), the
     * WLAN setting service status byte (StatusBits), then the model (peripheral) name in ASCII.
     */
    private fun parseAdvertisement(data: List<Byte>): ParseResult {
        if (data.size < 2) {
            return ParseResult(ParseState.Failure)
        }
        advertisement = data
        return ParseResult(ParseState.Success)
    }

    /** The model name, or null when the advertisement names none. */
    fun modelName(): String? =
        String(advertisement.drop(2).toByteArray(), Charsets.US_ASCII).takeIf { it.isNotEmpty() }

    /** Whether the printer offers the print service. */
    fun capPrintService(): Boolean = advertisement.isNotEmpty() && (advertisement[0].toInt() and 0x01) != 0

    /** Whether the device offers the WLAN setting service. */
    fun capWLanSettingService(): Boolean = advertisement.isNotEmpty() && (advertisement[0].toInt() and 0x02) != 0

    /** The WLAN setting service's status, when the device offers that service. */
    fun wLanSettingServiceStatus(): WLanSettingServiceStatus? =
        if (capWLanSettingService()) WLanSettingServiceStatus(advertisement[1].toInt() and 0xFF) else null
}
