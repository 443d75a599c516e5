package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.commandparser.MountedInterfaces

/**
 * Enumerates the device specs.  Hard-coded part number list.
 */
internal enum class PartNumberSpec(
    private val printerModel: StarPrinterModel,
    private val mountedInterfaces: MountedInterfaces = MountedInterfaces(),
    val verUpMountedInterfaces: MountedInterfaces? = null,
    ) {
    /**
     * Declaration order matters, because find returns the first entry that matches. UNKNOWN is the
     * only entry with StarPrinterModel.Unknown, so a lookup for that model always yields UNKNOWN.
     */
    UNKNOWN(StarPrinterModel.Unknown, MountedInterfaces(), null) {
        override val displayName: String
            get() = "Unknown"
    },
    /**
     * This is the only entry with a verUpMountedInterfaces set. It differs from the base set only
     * by canSetBluetoothPassword, and find consults it only after no entry matches the base set
     * exactly.
     */
    MCL21CWBI(StarPrinterModel.mC_Label2, MountedInterfaces(usb = true, localUsb = true, localLan = true, localBluetooth = true, ethernet = true, wirelessLan = true), MountedInterfaces(usb = true, localUsb = true, localLan = true, localBluetooth = true, canSetBluetoothPassword = true, ethernet = true, wirelessLan = true)) {
        override val displayName: String
            get() = "MCL21CWBI"
    },
    MCL21CI(StarPrinterModel.mC_Label2, MountedInterfaces(usb = true, localUsb = true, localLan = true, ethernet = true)) {
        override val displayName: String
            get() = "MCL21CI"
    },
    MCL32CBI(StarPrinterModel.mC_Label3, MountedInterfaces(usb = true, localUsb = true, localLan = true, localBluetooth = true, ethernet = true)) {
        override val displayName: String
            get() = "MCL32CBI"
    },
    MCL32CI(StarPrinterModel.mC_Label3, MountedInterfaces(usb = true, localUsb = true, localLan = true, ethernet = true)) {
        override val displayName: String
            get() = "MCL32CI"
    },
    MCP31LB(StarPrinterModel.mC_Print3, MountedInterfaces(lan = true, bluetooth = true, localBluetooth = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP31LB"
    },
    MCP31L(StarPrinterModel.mC_Print3, MountedInterfaces(lan = true, bluetooth = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP31L"
    },
    MCP31CB(StarPrinterModel.mC_Print3, MountedInterfaces(usb = true, canSetWirelessLanPassword = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP31CB"
    },
    MCP31C(StarPrinterModel.mC_Print3, MountedInterfaces(usb = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP31C"
    },
    MCP31CBI(StarPrinterModel.mC_Print3, MountedInterfaces(usb = true, localUsb = true, localLan = true, localBluetooth = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP31CBI"
    },
    MCP31CI(StarPrinterModel.mC_Print3, MountedInterfaces(usb = true, localUsb = true, localLan = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP31CI"
    },
    MCP30(StarPrinterModel.mC_Print3, MountedInterfaces(lan = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP30"
    },
    MCP21LB(StarPrinterModel.mC_Print2, MountedInterfaces(lan = true, bluetooth = true, localBluetooth = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP21LB"
    },
    MCP20B(StarPrinterModel.mC_Print2, MountedInterfaces(lan = true, localBluetooth = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP20B"
    },
    MCP20(StarPrinterModel.mC_Print2, MountedInterfaces(lan = true, ethernet = true)) {
        override val displayName: String
            get() = "MCP20"
    },
    POP10(StarPrinterModel.mPOP, MountedInterfaces(lan = true, localBluetooth = true)) {
        override val displayName: String
            get() = "POP10"
    },
    POP10CI(StarPrinterModel.mPOP, MountedInterfaces(lan = true, localUsb = true)) {
        override val displayName: String
            get() = "POP10CI"
    },
    POP10CBI(StarPrinterModel.mPOP, MountedInterfaces(lan = true, localUsb = true, localLan = true, localBluetooth = true)) {
        override val displayName: String
            get() = "POP10CBI"
    },
    TSP143IV_UE(StarPrinterModel.TSP100IV, MountedInterfaces(bluetoothLe = true, usb = true, ethernet = true)) {
        override val displayName: String
            get() = "TSP143IV-UE"
    },
    TSP143IV_UE_SK(StarPrinterModel.TSP100IV_SK, MountedInterfaces(bluetoothLe = true, usb = true, ethernet = true)) {
        override val displayName: String
            get() = "TSP143IV-UE SK"
    },
    TSP143IV_UEWB(StarPrinterModel.TSP100IV, MountedInterfaces(bluetoothLe = true, usb = true, localBluetooth = true, ethernet = true, wirelessLan = true)) {
        override val displayName: String
            get() = "TSP143IV-UEWB"
    },
    TSP143IV_UEWB_SK(StarPrinterModel.TSP100IV_SK, MountedInterfaces(bluetoothLe = true, usb = true, localBluetooth = true, ethernet = true, wirelessLan = true)) {
        override val displayName: String
            get() = "TSP143IV-UEWB SK"
    },
    TSP143IIILAN(StarPrinterModel.TSP100IIILAN, MountedInterfaces(ethernet = true)) {
        override val displayName: String
            get() = "TSP143IIILAN"
    },
    TSP143IIIW(StarPrinterModel.TSP100IIIW, MountedInterfaces(wirelessLan = true)) {
        override val displayName: String
            get() = "TSP143IIIW"
    },
    TSP143IIIBI(StarPrinterModel.TSP100IIIBI, MountedInterfaces(localBluetooth = true)) {
        override val displayName: String
            get() = "TSP143IIIBI"
    },
    TSP143IIIU(StarPrinterModel.TSP100IIIU, MountedInterfaces(lan = true, bluetooth = true)) {
        override val displayName: String
            get() = "TSP143IIIU"
    },
    TSP143IIUPLUS(StarPrinterModel.TSP100IIU_Plus, MountedInterfaces(lan = true)) {
        override val displayName: String
            get() = "TSP143IIU+"
    },
    BSC10II_UE(StarPrinterModel.BSC10II, MountedInterfaces(bluetoothLe = true, usb = true, ethernet = true)) {
        override val displayName: String
            get() = "BSC10II-UE"
    },
    BSC10II_U(StarPrinterModel.BSC10II, MountedInterfaces(usb = true)) {
        override val displayName: String
            get() = "BSC10II-U"
    },
    MCD10UEWB(StarPrinterModel.mC_Connect_Drawer, MountedInterfaces(mcPrint = true, canSetBluetoothPassword = true, ethernet = true, wirelessLan = true)) {
        override val displayName: String
            get() = "MCD10UEWB"
    };

    /**
     * Returns the base set only; the version-update set is read through verUpMountedInterfaces.
     */
    fun getMountedInterfaces(): MountedInterfaces {
        return mountedInterfaces
    }

    /**
     * Human-readable name, which can differ from the constant name. For example, TSP143IV_UE_SK is
     * shown as "TSP143IV-UE SK" and TSP143IIUPLUS as "TSP143IIU+".
     */
    abstract val displayName: String

    val model: StarPrinterModel
        get() = printerModel

    companion object Lookup {
        /**
         * Resolves a spec in steps. A model with a single entry, such as TSP100IIILAN, is returned
         * whatever interfaces are passed, even none. A model shared by several entries needs the
         * interfaces; mC_Print3, for example, has seven. For such a model an empty set gives
         * UNKNOWN. Otherwise an exact match on the base set is tried before the version-update
         * set, and no match gives UNKNOWN.
         */
        fun find(printerModel: StarPrinterModel, mountedInterfaces: MountedInterfaces): PartNumberSpec {
            // If same printer model, return only one.
            if (values().count { it.model == printerModel } == 1)
                return values().find { it.model == printerModel } ?: UNKNOWN

            // This runs only after the single-entry shortcut, so a model with one entry resolves
            // even when no interface is reported.
            if (!mountedInterfaces.hasAnyInterface())
                return UNKNOWN

            // Matching compares the whole MountedInterfaces value with ==, so one extra or missing
            // flag sends the lookup to the second pass or to UNKNOWN. Entries whose
            // verUpMountedInterfaces is null never match in the second pass.
            return values().find {
                (it.model == printerModel) && (it.mountedInterfaces == mountedInterfaces)
            } ?: values().find {
                (it.model == printerModel) && (it.verUpMountedInterfaces == mountedInterfaces)
            } ?: UNKNOWN
        }
    }
}

/**
 * The interface set of a part number, in the names the table above uses, as the flags that the
 * printer reports (MountedInterfaces(String) reads them from its interface string).
 */
private fun MountedInterfaces(
    lan: Boolean = false,
    bluetooth: Boolean = false,
    localUsb: Boolean = false,
    localLan: Boolean = false,
    usb: Boolean = false,
    localBluetooth: Boolean = false,
    canSetWirelessLanPassword: Boolean = false,
    mcPrint: Boolean = false,
    bluetoothLe: Boolean = false,
    canSetBluetoothPassword: Boolean = false,
    ethernet: Boolean = false,
    wirelessLan: Boolean = false,
) = MountedInterfaces(
    hasUsbB = lan,
    hasUsbA_mfi = bluetoothLe,
    hasUsbA_aoa = bluetooth,
    hasUsbC = usb,
    hasUsbC_mfi = localUsb,
    hasUsbC_aoa = localLan,
    hasUsbC_cdc = mcPrint,
    hasBluetooth = localBluetooth,
    hasBluetoothNoMfi = canSetWirelessLanPassword,
    hasBle = canSetBluetoothPassword,
    hasEthernet = ethernet,
    hasWirelessLan = wirelessLan,
)
