/*
 * Maps a printer model plus the set of interfaces it reports to one part-number entry, which
 * carries a display name for that part. Each entry pairs a StarPrinterModel with a base
 * MountedInterfaces set and, for one entry, an alternate set. Lookup.find first accepts any model
 * that has a single entry, then looks for an exact model-and-interfaces match, then tries the
 * alternate sets, and falls back to UNKNOWN. Because find returns the first match, declaration
 * order decides ties.
 */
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
     * The fallback result of find; it is also the only entry whose model is
     * StarPrinterModel.Unknown, so find(Unknown, anything) returns it through the single-entry
     * shortcut.
     */
    UNKNOWN(StarPrinterModel.Unknown, MountedInterfaces(), null) {
        override val displayName: String
            get() = "Unknown"
    },
    /**
     * This is the only entry with a verUpMountedInterfaces set. It differs from the base set only
     * by hasBle, and find consults it only after no entry matches the base set
     * exactly.
     */
    MCL21CWBI(StarPrinterModel.mC_Label2, MountedInterfaces(hasUsbC = true, hasUsbC_mfi = true, hasUsbC_aoa = true, hasBluetooth = true, hasEthernet = true, hasWirelessLan = true), MountedInterfaces(hasUsbC = true, hasUsbC_mfi = true, hasUsbC_aoa = true, hasBluetooth = true, hasBle = true, hasEthernet = true, hasWirelessLan = true)) {
        override val displayName: String
            get() = "MCL21CWBI"
    },
    /**
     * This set is equal to those of MCL32CI and MCP31CI, so only the model argument tells these
     * three apart; find always tests the model and the set together.
     */
    MCL21CI(StarPrinterModel.mC_Label2, MountedInterfaces(hasUsbC = true, hasUsbC_mfi = true, hasUsbC_aoa = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCL21CI"
    },
    MCL32CBI(StarPrinterModel.mC_Label3, MountedInterfaces(hasUsbC = true, hasUsbC_mfi = true, hasUsbC_aoa = true, hasBluetooth = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCL32CBI"
    },
    MCL32CI(StarPrinterModel.mC_Label3, MountedInterfaces(hasUsbC = true, hasUsbC_mfi = true, hasUsbC_aoa = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCL32CI"
    },
    MCP31LB(StarPrinterModel.mC_Print3, MountedInterfaces(hasUsbB = true, hasUsbA_aoa = true, hasBluetooth = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP31LB"
    },
    MCP31L(StarPrinterModel.mC_Print3, MountedInterfaces(hasUsbB = true, hasUsbA_aoa = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP31L"
    },
    MCP31CB(StarPrinterModel.mC_Print3, MountedInterfaces(hasUsbC = true, hasBluetoothNoMfi = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP31CB"
    },
    MCP31C(StarPrinterModel.mC_Print3, MountedInterfaces(hasUsbC = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP31C"
    },
    MCP31CBI(StarPrinterModel.mC_Print3, MountedInterfaces(hasUsbC = true, hasUsbC_mfi = true, hasUsbC_aoa = true, hasBluetooth = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP31CBI"
    },
    MCP31CI(StarPrinterModel.mC_Print3, MountedInterfaces(hasUsbC = true, hasUsbC_mfi = true, hasUsbC_aoa = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP31CI"
    },
    MCP30(StarPrinterModel.mC_Print3, MountedInterfaces(hasUsbB = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP30"
    },
    MCP21LB(StarPrinterModel.mC_Print2, MountedInterfaces(hasUsbB = true, hasUsbA_aoa = true, hasBluetooth = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP21LB"
    },
    MCP20B(StarPrinterModel.mC_Print2, MountedInterfaces(hasUsbB = true, hasBluetooth = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP20B"
    },
    MCP20(StarPrinterModel.mC_Print2, MountedInterfaces(hasUsbB = true, hasEthernet = true)) {
        override val displayName: String
            get() = "MCP20"
    },
    /**
     * All three mPOP entries have hasUsbB, so they differ only in their other flags; a set with
     * hasUsbB alone matches none of them, and find returns UNKNOWN.
     */
    POP10(StarPrinterModel.mPOP, MountedInterfaces(hasUsbB = true, hasBluetooth = true)) {
        override val displayName: String
            get() = "POP10"
    },
    POP10CI(StarPrinterModel.mPOP, MountedInterfaces(hasUsbB = true, hasUsbC_mfi = true)) {
        override val displayName: String
            get() = "POP10CI"
    },
    POP10CBI(StarPrinterModel.mPOP, MountedInterfaces(hasUsbB = true, hasUsbC_mfi = true, hasUsbC_aoa = true, hasBluetooth = true)) {
        override val displayName: String
            get() = "POP10CBI"
    },
    TSP143IV_UE(StarPrinterModel.TSP100IV, MountedInterfaces(hasUsbA_mfi = true, hasUsbC = true, hasEthernet = true)) {
        override val displayName: String
            get() = "TSP143IV-UE"
    },
    /**
     * The SK entries copy the interface sets of their non-SK counterparts but use TSP100IV_SK, so
     * the model passed to find alone picks between TSP143IV-UE and TSP143IV-UE SK.
     */
    TSP143IV_UE_SK(StarPrinterModel.TSP100IV_SK, MountedInterfaces(hasUsbA_mfi = true, hasUsbC = true, hasEthernet = true)) {
        override val displayName: String
            get() = "TSP143IV-UE SK"
    },
    TSP143IV_UEWB(StarPrinterModel.TSP100IV, MountedInterfaces(hasUsbA_mfi = true, hasUsbC = true, hasBluetooth = true, hasEthernet = true, hasWirelessLan = true)) {
        override val displayName: String
            get() = "TSP143IV-UEWB"
    },
    TSP143IV_UEWB_SK(StarPrinterModel.TSP100IV_SK, MountedInterfaces(hasUsbA_mfi = true, hasUsbC = true, hasBluetooth = true, hasEthernet = true, hasWirelessLan = true)) {
        override val displayName: String
            get() = "TSP143IV-UEWB SK"
    },
    TSP143IIILAN(StarPrinterModel.TSP100IIILAN, MountedInterfaces(hasEthernet = true)) {
        override val displayName: String
            get() = "TSP143IIILAN"
    },
    TSP143IIIW(StarPrinterModel.TSP100IIIW, MountedInterfaces(hasWirelessLan = true)) {
        override val displayName: String
            get() = "TSP143IIIW"
    },
    TSP143IIIBI(StarPrinterModel.TSP100IIIBI, MountedInterfaces(hasBluetooth = true)) {
        override val displayName: String
            get() = "TSP143IIIBI"
    },
    TSP143IIIU(StarPrinterModel.TSP100IIIU, MountedInterfaces(hasUsbB = true, hasUsbA_aoa = true)) {
        override val displayName: String
            get() = "TSP143IIIU"
    },
    TSP143IIUPLUS(StarPrinterModel.TSP100IIU_Plus, MountedInterfaces(hasUsbB = true)) {
        override val displayName: String
            get() = "TSP143IIU+"
    },
    BSC10II_UE(StarPrinterModel.BSC10II, MountedInterfaces(hasUsbA_mfi = true, hasUsbC = true, hasEthernet = true)) {
        override val displayName: String
            get() = "BSC10II-UE"
    },
    BSC10II_U(StarPrinterModel.BSC10II, MountedInterfaces(hasUsbC = true)) {
        override val displayName: String
            get() = "BSC10II-U"
    },
    MCD10UEWB(StarPrinterModel.mC_Connect_Drawer, MountedInterfaces(hasUsbC_cdc = true, hasBle = true, hasEthernet = true, hasWirelessLan = true)) {
        override val displayName: String
            get() = "MCD10UEWB"
    };

    /**
     * The base set that find compares first; verUpMountedInterfaces is read directly and is null
     * for every entry but one.
     */
    fun getMountedInterfaces(): MountedInterfaces {
        return mountedInterfaces
    }

    /**
     * Kept apart from the enum constant name because the shown text can differ from it, as with
     * TSP143IIUPLUS shown as "TSP143IIU+" and TSP143IV_UE as "TSP143IV-UE".
     */
    abstract val displayName: String

    /**
     * Public read-only view of the private printerModel, used by find to filter entries.
     */
    val model: StarPrinterModel
        get() = printerModel

    companion object Lookup {
        /**
         * Never returns null; when nothing fits, the result is UNKNOWN rather than an error.
         */
        fun find(printerModel: StarPrinterModel, mountedInterfaces: MountedInterfaces): PartNumberSpec {
            // If same printer model, return only one.
            if (values().count { it.model == printerModel } == 1)
                return values().find { it.model == printerModel } ?: UNKNOWN

            // Reached only for models with several entries (or none); with no interface reported,
            // it cannot pick between them, so it returns UNKNOWN.
            if (!mountedInterfaces.hasAnyInterface())
                return UNKNOWN

            // Pass one needs an exact match on the base set, and pass two tries the alternate
            // sets, both compared with ==. For example, mC_Label2 with USB-C, MFi, AOA, Bluetooth,
            // BLE, Ethernet and wireless LAN matches no base set, because MCL21CWBI lacks BLE and
            // MCL21CI lacks several flags. The second pass then finds MCL21CWBI's alternate set.
            return values().find {
                (it.model == printerModel) && (it.mountedInterfaces == mountedInterfaces)
            } ?: values().find {
                (it.model == printerModel) && (it.verUpMountedInterfaces == mountedInterfaces)
            } ?: UNKNOWN
        }
    }
}
