/*
 * Holds the network-interface details a printer reports, with every property nullable, mutable and
 * defaulting to null, so an instance can be built with any subset of values set. Equality, hashing
 * and the text form are all written out by hand, and each covers the same 29 properties in
 * declaration order. Adding a property means adding it to the constructor and to all three
 * methods, or instances differing only in that property will compare equal and print alike.
 */
package com.starmicronics.stario10.internal.printerinformation

/**
 * Represents information of the printer's network interface.
 */
data class NicInformation(
    internal var responseVersion: String? = null,
    internal var name: String? = null,
    internal var firmwareVersionMain: String? = null,
    internal var firmwareVersionBoot: String? = null,
    internal var pldRevision: String? = null,
    internal var ipVersion: Int? = null,
    internal var macAddress: String? = null,
    internal var ipAddress: String? = null,
    internal var ipAddressProtocol: String? = null,
    internal var subnetMask: String? = null,
    internal var gateway: String? = null,
    internal var configPrint: Boolean? = null,
    internal var configIPAddress: String? = null,
    internal var configSubnetMask: String? = null,
    internal var configGateway: String? = null,
    internal var dhcp: Boolean? = null,
    internal var rarp: Boolean? = null,
    internal var multiSession: Boolean? = null,
    internal var deviceManufacture: String? = null,
    internal var deviceCommandSet: String? = null,
    internal var deviceModel: String? = null,
    internal var deviceClass: String? = null,
    internal var hostName: String? = null,
    internal var usedPort: Int? = null,
    internal var usedIPAddress: String? = null,
    internal var deviceStatus: List<Byte>? = null,
    internal var nameDetail: String? = null,
    internal var productSerialNumber: String? = null,
    internal var uniqueId: String? = null,
) {

    /**
     * Returns true at once for the same reference and false for anything that is not a
     * NicInformation, then compares the properties one by one and stops at the first mismatch.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NicInformation) return false
        // Each check uses Kotlin's ==, so two nulls count as equal and null never equals a set
        // value, for example ipVersion null against 4 is unequal.
        if (responseVersion != other.responseVersion) return false
        if (name != other.name) return false
        if (firmwareVersionMain != other.firmwareVersionMain) return false
        if (firmwareVersionBoot != other.firmwareVersionBoot) return false
        if (pldRevision != other.pldRevision) return false
        if (ipVersion != other.ipVersion) return false
        if (macAddress != other.macAddress) return false
        if (ipAddress != other.ipAddress) return false
        if (ipAddressProtocol != other.ipAddressProtocol) return false
        if (subnetMask != other.subnetMask) return false
        if (gateway != other.gateway) return false
        if (configPrint != other.configPrint) return false
        if (configIPAddress != other.configIPAddress) return false
        if (configSubnetMask != other.configSubnetMask) return false
        if (configGateway != other.configGateway) return false
        if (dhcp != other.dhcp) return false
        if (rarp != other.rarp) return false
        if (multiSession != other.multiSession) return false
        if (deviceManufacture != other.deviceManufacture) return false
        if (deviceCommandSet != other.deviceCommandSet) return false
        if (deviceModel != other.deviceModel) return false
        if (deviceClass != other.deviceClass) return false
        if (hostName != other.hostName) return false
        if (usedPort != other.usedPort) return false
        if (usedIPAddress != other.usedIPAddress) return false
        // deviceStatus compares as a List, so two lists holding the same bytes in the same order
        // are equal even if they are different list objects or implementations.
        if (deviceStatus != other.deviceStatus) return false
        if (nameDetail != other.nameDetail) return false
        if (productSerialNumber != other.productSerialNumber) return false
        if (uniqueId != other.uniqueId) return false
        return true
    }

    /**
     * Combines the properties in the same order equals checks them, so any two equal instances
     * always produce the same hash.
     */
    override fun hashCode(): Int {
        // A null property contributes 0. For example, with only name set, result is 0 here,
        // becomes name.hashCode() on the next step, and is then multiplied by 31 once for each of
        // the 27 later null properties, wrapping on Int overflow.
        var result = responseVersion?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (firmwareVersionMain?.hashCode() ?: 0)
        result = 31 * result + (firmwareVersionBoot?.hashCode() ?: 0)
        result = 31 * result + (pldRevision?.hashCode() ?: 0)
        result = 31 * result + (ipVersion?.hashCode() ?: 0)
        result = 31 * result + (macAddress?.hashCode() ?: 0)
        result = 31 * result + (ipAddress?.hashCode() ?: 0)
        result = 31 * result + (ipAddressProtocol?.hashCode() ?: 0)
        result = 31 * result + (subnetMask?.hashCode() ?: 0)
        result = 31 * result + (gateway?.hashCode() ?: 0)
        result = 31 * result + (configPrint?.hashCode() ?: 0)
        result = 31 * result + (configIPAddress?.hashCode() ?: 0)
        result = 31 * result + (configSubnetMask?.hashCode() ?: 0)
        result = 31 * result + (configGateway?.hashCode() ?: 0)
        result = 31 * result + (dhcp?.hashCode() ?: 0)
        result = 31 * result + (rarp?.hashCode() ?: 0)
        result = 31 * result + (multiSession?.hashCode() ?: 0)
        result = 31 * result + (deviceManufacture?.hashCode() ?: 0)
        result = 31 * result + (deviceCommandSet?.hashCode() ?: 0)
        result = 31 * result + (deviceModel?.hashCode() ?: 0)
        result = 31 * result + (deviceClass?.hashCode() ?: 0)
        result = 31 * result + (hostName?.hashCode() ?: 0)
        result = 31 * result + (usedPort?.hashCode() ?: 0)
        result = 31 * result + (usedIPAddress?.hashCode() ?: 0)
        // The list's hash depends on its bytes, so it changes whenever the contents of
        // deviceStatus change.
        result = 31 * result + (deviceStatus?.hashCode() ?: 0)
        result = 31 * result + (nameDetail?.hashCode() ?: 0)
        result = 31 * result + (productSerialNumber?.hashCode() ?: 0)
        result = 31 * result + (uniqueId?.hashCode() ?: 0)
        // Every property is a var that feeds this hash, so changing one on an instance already
        // used as a HashMap key or HashSet element leaves it filed under its old hash.
        return result
    }

    /**
     * Produces one line of name=value pairs for all 29 properties. Null prints as null and
     * deviceStatus prints through the list's own toString, so bytes show as signed decimal
     * numbers.
     */
    override fun toString(): String {
        // The label before the parentheses is StarNicInformation, so logged text shows that name
        // rather than NicInformation.
        return "StarNicInformation(" +
            "responseVersion=$responseVersion, " +
            "name=$name, " +
            "firmwareVersionMain=$firmwareVersionMain, " +
            "firmwareVersionBoot=$firmwareVersionBoot, " +
            "pldRevision=$pldRevision, " +
            "ipVersion=$ipVersion, " +
            "macAddress=$macAddress, " +
            "ipAddress=$ipAddress, " +
            "ipAddressProtocol=$ipAddressProtocol, " +
            "subnetMask=$subnetMask, " +
            "gateway=$gateway, " +
            "configPrint=$configPrint, " +
            "configIPAddress=$configIPAddress, " +
            "configSubnetMask=$configSubnetMask, " +
            "configGateway=$configGateway, " +
            "dhcp=$dhcp, rarp=$rarp, " +
            "multiSession=$multiSession, " +
            "deviceManufacture=$deviceManufacture, " +
            "deviceCommandSet=$deviceCommandSet, " +
            "deviceModel=$deviceModel, " +
            "deviceClass=$deviceClass, " +
            "hostName=$hostName, " +
            "usedPort=$usedPort, " +
            "usedIPAddress=$usedIPAddress, " +
            "deviceStatus=$deviceStatus, " +
            "nameDetail=$nameDetail, " +
            "productSerialNumber=$productSerialNumber, " +
            "uniqueId=$uniqueId)"
    }
}
