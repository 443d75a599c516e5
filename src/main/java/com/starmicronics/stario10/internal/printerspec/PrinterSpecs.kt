/*
 * Keeps an ordered table that maps each StarPrinterModel to a PrinterProfile of name patterns and
 * capability flags. It also identifies a model from one string a device reports, such as a model
 * name, firmware name, peripheral name, Bluetooth name or USB product name. Every matcher makes
 * two passes over the map it is given, in iteration order. The first pass tests each profile's
 * exact pattern and returns the first hit. The second pass runs only when nothing matched; it
 * tests the optional loose pattern and flags any hit as estimated. When no pattern matches, or the
 * input is null, the result is Unknown, and because the first hit wins, entry order decides
 * between overlapping patterns.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation

/**
 * The private constructor means no instance is ever made, so all use goes through the companion
 * object.
 */
internal class PrinterSpecs private constructor() {

    /**
     * This companion is named, so its members can be called as PrinterSpecs.matchByModel(...) or
     * through PrinterSpecs.PrinterMatcher.
     */
    companion object PrinterMatcher {
        /**
         * matchByProductName compares against these by exact string equality, and a product name
         * equal to one of them returns Unknown before any pattern is tried. Without this list,
         * "Star TSP143" would fail a pattern such as "^Star TSP1[0-9]{2}IV.*" but pass the loose
         * "^Star TSP1[0-9]{2}.*", so it would be reported as an estimated model. A longer name
         * such as "Star TSP143IIIU" is not in the list and is matched normally.
         */
        private val excludedProductNames = listOf("Star TSP143", "Star TSP113", "Star TSP143GT", "Star TSP113GT")

        /**
         * A LinkedHashMap keeps insertion order, and every matcher returns the first entry that
         * matches, so more specific entries must stay above broader ones. For example, "TSP143IV
         * SK" matches both "^TSP1[0-9]{2}IV.*SK.*" and "^TSP1[0-9]{2}IV.*", and TSP100IV_SK wins
         * only because it is listed first. In each pattern pair, the matchers use the first item
         * in the exact pass and the second in the estimated pass; a null second means the profile
         * has no loose form. Patterns are tested with String.matches, so each one must cover the
         * whole string.
         */
        val specsByModel: LinkedHashMap<StarPrinterModel, PrinterProfile> = linkedMapOf(
            StarPrinterModel.TSP100IV_SK to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "TSP100IV_SK",
                ("^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*"),
                ("^TSP1[0-9]{2}IV.*\\(STR-001\\)$" to "^TSP1[0-9]{2}.*\\(STR-001\\)$"),
                ("^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*"),
                detectModelByExModelName = true,
                minimumRsVersion = "4.0.0",
                ("^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*"),
                ("^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*"),
                listOf(3),
                productNamePattern = ("^Star TSP1[0-9]{2}IV.*SK.*" to "^Star TSP1[0-9]{2}.*SK.*"),
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportStarConfig = true,
                firmwareUpdateCapability = PrinterFlags(true, true, false)
            ),
            StarPrinterModel.TSP100IV to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "TSP100IV",
                ("^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*"),
                ("^TSP1[0-9]{2}IV.*\\(STR-001\\)$" to "^TSP1[0-9]{2}.*\\(STR-001\\)$"),
                ("^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*"),
                detectModelByExModelName = true,
                minimumRsVersion = "4.0.0",
                ("^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}[^-]+.*"),
                ("^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*"),
                listOf(3),
                productNamePattern = ("^Star TSP1[0-9]{2}IV.*" to "^Star TSP1[0-9]{2}.*"),
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportStarConfig = true,
                firmwareUpdateCapability = PrinterFlags(true, true, false)
            ),
            StarPrinterModel.TSP100IIIW to PrinterProfile(
                StarPrinterEmulation.StarGraphic, "TSP100IIIW",
                ("^TSP100IIIW.*" to null),
                ("^TSP1[0-9]{2}IIIW \\(STR_T-001\\)$" to null),
                firmwareUpdateCapability = PrinterFlags(true, false, false)
            ),
            StarPrinterModel.TSP100IIILAN to PrinterProfile(
                StarPrinterEmulation.StarGraphic, "TSP100IIILAN",
                ("^TSP100IIILAN.*" to null),
                ("^TSP1[0-9]{2}IIILAN \\(STR_T-001\\)$" to null),
                firmwareUpdateCapability = PrinterFlags(true, false, false)
            ),
            StarPrinterModel.TSP100LAN to PrinterProfile(
                StarPrinterEmulation.StarGraphic, "TSP100LAN",
                ("" to null),
                ("^TSP1[0-9]{2} \\(STR_T-001\\)$" to null)
            ),
            StarPrinterModel.TSP100IIIBI to PrinterProfile(
                StarPrinterEmulation.StarGraphic, "TSP100IIIBI",
                ("^TSP100IIIB.*" to null),
                bluetoothDeviceNamePattern = ("^TSP100-.*" to null),
                firmwareUpdateCapability = PrinterFlags(true, false, false)
            ),
            StarPrinterModel.TSP100IIIU to PrinterProfile(
                StarPrinterEmulation.StarGraphic, "TSP100IIIU",
                ("^TSP100IIIU.*" to null),
                productIds = listOf(3),
                productNamePattern = ("^Star TSP1[0-9]{2}IIIU" to null),
                supportDisplay = true,
                firmwareUpdateCapability = PrinterFlags(true, false, false)
            ),
            StarPrinterModel.TSP100IIU_Plus to PrinterProfile(
                StarPrinterEmulation.StarGraphic, "TSP100IIU+",
                ("^TSP100IIU\\+.*" to null),
                productIds = listOf(3),
                productNamePattern = ("^Star TSP1[0-9]{2}IIU\\+" to null),
                firmwareUpdateCapability = PrinterFlags(true, false, false)
            ),
            StarPrinterModel.TSP100ECO to PrinterProfile(
                StarPrinterEmulation.StarGraphic, "TSP100ECO",
                ("" to null),
                productIds = listOf(3),
                productNamePattern = ("^Star TSP1[0-9]{2}ECO" to null),
                legacyUsb = true
            ),
            StarPrinterModel.mPOP to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "mPOP",
                ("^POP[0-9]{2}.*" to null),
                bluetoothDeviceNamePattern = (".*mPOP.*-.*" to null),
                productIds = listOf(23),
                productNamePattern = ("^mPOP.*" to null),
                supportInputDevice = true,
                supportDisplay = true,
                firmwareUpdateCapability = PrinterFlags(true, true, false)
            ),
            StarPrinterModel.mC_Print2 to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "mC_Print2",
                ("^mC-Print2.*" to null),
                ("^MCP2[0-9].*\\(STR-001\\)$" to null),
                bluetoothDeviceNamePattern = ("^mC-Print2.*-.*" to null),
                productIds = listOf(73),
                productNamePattern = ("^mC-Print2.*" to null),
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                firmwareUpdateCapability = PrinterFlags(true, true, false)
            ),
            StarPrinterModel.mC_Print3 to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "mC_Print3",
                ("^mC-Print3.*" to null),
                ("^MCP3[0-9].*\\(STR-001\\)$" to null),
                bluetoothDeviceNamePattern = ("^mC-Print3.*-.*" to null),
                productIds = listOf(71),
                productNamePattern = ("^mC-Print3.*" to null),
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                firmwareUpdateCapability = PrinterFlags(true, true, false)
            ),
            StarPrinterModel.mC_Label2 to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "mC_Label2",
                ("^mC-Label2.*" to null),
                ("^MCL2[0-9].*\\(STR-001\\)$" to null),
                bluetoothDeviceNamePattern = ("^mC-Label2.*-.*" to null),
                peripheralNamePattern = ("^mC-Label2.*" to null),
                productIds = listOf(29),
                productNamePattern = ("^mC-Label2.*" to null),
                bluetoothLeWriteWithoutResponse = true,
                bluetoothLeConnectDelay = 2000,
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportSpoolPrint = true,
                supportStarConfig = true,
                firmwareUpdateCapability = PrinterFlags(true, true, false)
            ),
            StarPrinterModel.mC_Label3 to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "mC_Label3",
                ("^mC-Label3.*" to null),
                ("^MCL3[0-9].*\\(STR-001\\)$" to null),
                bluetoothDeviceNamePattern = ("^mC-Label3.*-.*" to null),
                productIds = listOf(25),
                productNamePattern = ("^mC-Label3.*" to null),
                supportGetCommandAvailableInformation = true,
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                isGetStatusViaTcp9100 = true,
                supportSpoolPrint = true,
                supportStarConfig = true,
                firmwareUpdateCapability = PrinterFlags(true, true, true)
            ),
            StarPrinterModel.BSC10II to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "BSC10II",
                ("^BSC[0-9]{2}IIVer.*" to "^BSC[0-9]{2}.*"),
                ("^BSC[0-9]{2}II \\(STR-001\\)$" to "^BSC[0-9]{2}.*\\(STR-001\\)$"),
                productIds = listOf(27),
                productNamePattern = ("^BSC[0-9]{2}II$" to "^BSC[0-9]{2}.*"),
                supportAutoSwitchInterface = true,
                supportStarConfig = true,
                firmwareUpdateCapability = PrinterFlags(true, true, false)
            ),
            StarPrinterModel.TSP650II to PrinterProfile(
                StarPrinterEmulation.StarLine, "TSP650II",
                ("^TSP650II.*" to null),
                ("^TSP65[0-9] \\(STR_T-001\\)$" to null),
                productIds = listOf(1),
                productNamePattern = ("^TSP65[0-9] \\(STR.*\\).*" to null),
                legacyUsb = true
            ),
            StarPrinterModel.TSP700II to PrinterProfile(
                StarPrinterEmulation.StarLine, "TSP700II",
                ("^TSP700II.*" to null),
                ("^TSP7[0-9]{2}II \\(STR_T-001\\)$" to null),
                productIds = listOf(1),
                productNamePattern = ("^TSP7[0-9]{2}II \\(STR.*\\).*" to null),
                legacyUsb = true
            ),
            StarPrinterModel.TSP800II to PrinterProfile(
                StarPrinterEmulation.StarLine, "TSP800II",
                ("^TSP800II.*" to null),
                ("^TSP8[0-9]{2}II \\(STR_T-001\\)$" to null),
                productIds = listOf(1),
                productNamePattern = ("^TSP8[0-9]{2}II \\(STR.*\\).*" to null),
                legacyUsb = true
            ),
            StarPrinterModel.SP700 to PrinterProfile(
                StarPrinterEmulation.StarDot, "SP700",
                ("^S7.*" to null),
                ("^SP7[0-9]{2} \\(STR-001\\)$" to null),
                productIds = listOf(1),
                productNamePattern = ("^SP7[0-9]{2}.*" to null),
                legacyUsb = true
            ),
            StarPrinterModel.SM_S210i to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "SM_S210i",
                ("^SM-S21[0-9]I.*" to null)
            ),
            StarPrinterModel.SM_T300 to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "SM_T300",
                ("^SM-T30[0-9]Ver.*" to null)
            ),
            StarPrinterModel.SM_T300i to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "SM_T300i",
                ("^SM-T30[0-9]I.*" to null)
            ),
            StarPrinterModel.SM_T400i to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "SM_T400i",
                ("^SM-T40[0-9]I.*" to null)
            ),
            StarPrinterModel.SM_L200 to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "SM_L200",
                ("^SM-L20[0-9].*" to null),
                bluetoothDeviceNamePattern = ("^STAR L20[0-9]-.*" to null)
            ),
            StarPrinterModel.SM_L300 to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "SM_L300",
                ("^SM-L30[0-9].*" to null),
                bluetoothDeviceNamePattern = ("^STAR L30[0-9]-.*" to null)
            ),
            StarPrinterModel.SK1_2xx to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "SK1_2XX",
                ("^SK1-2[0-9]{2}.*" to null),
                productIds = listOf(75),
                productNamePattern = ("^SK1-2[0-9]{2}.*" to null)
            ),
            StarPrinterModel.SK1_3xx to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "SK1_3XX",
                ("^SK1-3[0-9]{2}.*" to null),
                productIds = listOf(77),
                productNamePattern = ("^SK1-3[0-9]{2}.*" to null)
            ),
            StarPrinterModel.mC_Connect_Drawer to PrinterProfile(
                StarPrinterEmulation.StarPRNT, "mC_Connect_Drawer",
                ("^mC-ConnectDrawer.*" to null),
                ("^MCD[0-9]{2}.*\\(STR-001\\)$" to null),
                minimumRsVersion = "4.0.1",
                peripheralNamePattern = ("^MCD[0-9]{2}.*" to null),
                productIds = listOf(4104),
                productNamePattern = ("^mC-Connect Drawer.*" to null),
                supportGetCommandAvailableInformation = true,
                supportAutoSwitchInterface = true,
                supportSpoolPrint = true,
                supportStarConfig = true,
                firmwareUpdateCapability = PrinterFlags(true, true, false)
            ),
            StarPrinterModel.CD5 to PrinterProfile(
                StarPrinterEmulation.StarCD5, "CD5",
                ("" to null),
                productIds = listOf(0x1011, 0x1012, 0x1013, 0x1014, 0x1015, 0x1016, 0x1017, 0x1018),
                isNeedToCheckProductId = true,
                productNamePattern = ("^Star Micronics USB Device.*" to null)
            )
        )

        /**
         * Identifies the model from the device model string using each profile's
         * getDeviceModelPattern pair; the other matchers below repeat this same two-pass shape
         * with a different pattern.
         */
        fun matchByModel(
            deviceModel: String?,
            specMap: Map<StarPrinterModel, PrinterProfile>
        ): ModelDetectionInformation {
            // Starts as Unknown with every other field at its default; each return below uses
            // copy(), so those defaults carry into every result.
            var result = ModelDetectionInformation(
                model = StarPrinterModel.Unknown
            )

            // A null deviceModel skips both passes and yields the plain Unknown result.
            if (deviceModel != null) {
                // This is the exact pass. A profile whose getDeviceModelPattern returns null makes
                // the let yield null, which is not == true, so that profile is skipped rather than
                // causing a failure. A new Regex is compiled for each profile on every call.
                specMap.forEach { (model, spec) ->
                    if (spec.getDeviceModelPattern()?.let { deviceModel.matches(Regex(it.first)) } == true) {
                        // forEach is inline, so this return leaves matchByModel itself, not just
                        // the lambda, and the loose pass never runs.
                        return result.copy(model = model)
                    }
                }
                // This loose pass is reached only when no exact pattern matched. With the pair
                // ("^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*"), "TSP143IIIW" fails the first pattern
                // and passes the second. Unless an earlier profile matches it first, it comes back
                // here as that profile's model. Profiles whose loose pattern is null are skipped.
                specMap.forEach { (model, spec) ->
                    if (spec.getDeviceModelPattern()?.second?.let { deviceModel.matches(Regex(it)) } == true) {
                        // The result flag comes only from matching in this loose pass. Exact-pass
                        // results never set it, whatever the profile's own
                        // detectModelByExModelName holds.
                        return result.copy(model = model, modelEstimated = true)
                    }
                }
            }
            // Reached when deviceModel is null or no pattern matched; the model stays Unknown and
            // modelEstimated keeps its default.
            return result
        }

        /**
         * Runs the same two-pass search as matchByModel, keyed on each profile's
         * getExModelNamePattern pair.
         */
        fun matchByExModelName(
            exModelName: String?,
            specMap: Map<StarPrinterModel, PrinterProfile>
        ): ModelDetectionInformation {
            var result = ModelDetectionInformation(
                model = StarPrinterModel.Unknown
            )

            // A null exModelName returns Unknown without testing any profile.
            if (exModelName != null) {
                // In this exact pass, profiles with no ex-model-name pattern are skipped, because
                // the null let result is not == true.
                specMap.forEach { (model, spec) ->
                    if (spec.getExModelNamePattern()?.let { exModelName.matches(Regex(it.first)) } == true) {
                        // This non-local return from the inline forEach ends the search at the
                        // first exact hit.
                        return result.copy(model = model)
                    }
                }
                // This loose pass runs only after every exact pattern failed, and a match here
                // sets modelEstimated.
                specMap.forEach { (model, spec) ->
                    if (spec.getExModelNamePattern()?.second?.let { exModelName.matches(Regex(it)) } == true) {
                        return result.copy(model = model, modelEstimated = true)
                    }
                }
            }
            // Returns the Unknown result with default flags.
            return result
        }

        /**
         * Unlike the other matchers, firmwareName is non-null and getFirmwareNamePattern returns a
         * non-null pair, so every profile's exact pattern is tested.
         */
        fun matchByFirmwareName(
            firmwareName: String,
            specMap: Map<StarPrinterModel, PrinterProfile>
        ): ModelDetectionInformation {
            var result = ModelDetectionInformation(
                model = StarPrinterModel.Unknown
            )

            // In this exact pass over every profile in map order, the first whole-string match
            // wins and returns at once.
            specMap.forEach { (model, spec) ->
                if (firmwareName.matches(Regex(spec.getFirmwareNamePattern().first))) {
                    return result.copy(model = model)
                }
            }
            // Only the loose half of the pair may be null, and profiles without one drop out of
            // this pass.
            specMap.forEach { (model, spec) ->
                if (spec.getFirmwareNamePattern().second?.let { firmwareName.matches(Regex(it)) } == true) {
                    return result.copy(model = model, modelEstimated = true)
                }
            }
            // Reached only when no profile matched by either pattern.
            return result
        }

        /**
         * Runs a two-pass search on the peripheral name, keyed on getPeripheralNamePattern;
         * profiles without that pattern never match.
         */
        fun matchByPeripheralName(
            peripheralName: String,
            specMap: Map<StarPrinterModel, PrinterProfile>
        ): ModelDetectionInformation {
            var result = ModelDetectionInformation(
                model = StarPrinterModel.Unknown
            )

            // In this exact pass, the first profile in map order whose exact pattern covers the
            // whole name wins.
            specMap.forEach { (model, spec) ->
                if (spec.getPeripheralNamePattern()?.let { peripheralName.matches(Regex(it.first)) } == true) {
                    return result.copy(model = model)
                }
            }
            // This loose pass runs after all exact patterns failed, and any hit is flagged as
            // estimated.
            specMap.forEach { (model, spec) ->
                if (spec.getPeripheralNamePattern()?.second?.let { peripheralName.matches(Regex(it)) } == true) {
                    return result.copy(model = model, modelEstimated = true)
                }
            }
            // Returns Unknown with default flags.
            return result
        }

        /**
         * Runs a two-pass search on a Bluetooth device name, keyed on
         * getBluetoothDeviceNamePattern.
         */
        fun matchByBluetoothName(
            bluetoothDeviceName: String,
            specMap: Map<StarPrinterModel, PrinterProfile>
        ): ModelDetectionInformation {
            // fallbackModel is set once here, and copy() keeps it. Every result of this function
            // carries true, including Unknown.
            var result = ModelDetectionInformation(
                model = StarPrinterModel.Unknown,
                fallbackModel = true
            )

            // In this exact pass, a null pattern skips the profile. With ("^STAR L20[0-9]-.*" to
            // null), "STAR L201-ABC" matches but "STAR L2010-ABC" does not, because only one digit
            // may follow L20 before the hyphen.
            specMap.forEach { (model, spec) ->
                if (spec.getBluetoothDeviceNamePattern()?.let { bluetoothDeviceName.matches(Regex(it.first)) } == true) {
                    return result.copy(model = model)
                }
            }
            // In this loose pass, a hit carries modelEstimated true as well as fallbackModel true.
            specMap.forEach { (model, spec) ->
                if (spec.getBluetoothDeviceNamePattern()?.second?.let { bluetoothDeviceName.matches(Regex(it)) } == true) {
                    return result.copy(model = model, modelEstimated = true)
                }
            }
            // The model stays Unknown here, but fallbackModel is still true.
            return result
        }

        /**
         * Exact pass honours isNeedToCheckProductId. The loose pass matches on the name alone.
         */
        fun matchByProductName(
            productName: String?,
            productId: Int?,
            specMap: Map<StarPrinterModel, PrinterProfile>
        ): ModelDetectionInformation {
            // Starts as Unknown with defaults; copy() below changes only model and modelEstimated.
            var result = ModelDetectionInformation(
                model = StarPrinterModel.Unknown
            )

            // A null productName, or one equal to an excluded name, skips both passes and returns
            // Unknown; productId alone never yields a match.
            if (productName != null && excludedProductNames.contains(productName).not()) {
                // Exact pass: a name match alone may not be enough, depending on the profile's
                // product-ID requirement below.
                specMap.forEach { (model, spec) ->
                    if (spec.getProductNamePattern()?.let { productName.matches(Regex(it.first)) } == true) {
                        // When the profile needs a product ID and one is given, the name match
                        // counts only if the ID is in the profile's list. Otherwise the loop moves
                        // on to the next profile instead of returning. For example, a profile
                        // whose getProductIds returns listOf(0x1011, 0x1012) accepts ID 0x1012 but
                        // skips ID 3.
                        if (spec.isNeedToCheckProductId() && productId != null) {
                            // A null list from getProductIds makes contains yield null, which
                            // fails == true, so the profile is skipped.
                            if (spec.getProductIds()?.contains(productId) == true) {
                                return result.copy(model = model)
                            }
                        } else if (spec.isNeedToCheckProductId() && productId == null) {
                            // The product ID is required for this model but unknown, so skip it
                        } else {
                            // Profiles that do not need a product ID match on the name alone,
                            // whatever productId holds, null included.
                            return result.copy(model = model)
                        }
                    }
                }
                // productId is not consulted in this pass, so an entry with isNeedToCheckProductId
                // can still match here through a loose pattern.
                specMap.forEach { (model, spec) ->
                    if (spec.getProductNamePattern()?.second?.let { productName.matches(Regex(it)) } == true) {
                        // The first loose match in map order is returned as estimated, even if a
                        // later profile would also match.
                        return result.copy(model = model, modelEstimated = true)
                    }
                }
            }
            // Returns Unknown with default flags when the name is null, excluded or unmatched.
            return result
        }
    }
}
