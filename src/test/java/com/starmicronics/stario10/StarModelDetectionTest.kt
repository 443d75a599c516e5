/*
 * Checks PrinterSpec's model table. It maps a LAN interface's device model and extended name, and
 * Bluetooth, peripheral and USB product names, to a StarPrinterModel and its emulation. An exact
 * pattern wins over a loose one wherever each sits in the table. A loose match is marked estimated
 * and provisional, and names that match nothing give Unknown. The last test checks that the table
 * covers every model but Unknown, each with a known emulation.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.printerspec.PrinterSpec
import com.starmicronics.stario10.internal.printerspec.PrinterSpecFactory
import com.starmicronics.stario10.internal.printerspec.buildSpecMap
import com.starmicronics.stario10.internal.printerspec.emulation
import com.starmicronics.stario10.internal.printerspec.findByBluetoothName
import com.starmicronics.stario10.internal.printerspec.findByModelName
import com.starmicronics.stario10.internal.printerspec.findByPeripheralName
import com.starmicronics.stario10.internal.printerspec.findByProductName
import com.starmicronics.stario10.internal.rawport.LanPort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StarModelDetectionTest {
    /**
     * The LanPort is never opened; its NicInformation is set directly, so the spec gets the
     * interface's answer without a printer.
     */
    private fun lanSpec(deviceModel: String, nameDetail: String?) = PrinterSpecFactory.create(
        LanPort("192.0.2.10").apply { nicInformation = NicInformation(deviceModel = deviceModel, nameDetail = nameDetail) },
        RuntimeEnvironment.getApplication()
    ).apply { timeout = 1000 }

    @Test
    fun aLanPrinterIsDetectedFromWhatItsInterfaceReportsWhenFirstAskedFor() {
        // The device model alone would give the SK variant, listed first; the extended name decides.
        with(lanSpec("TSP143IV (STR-001)", "TSP143IVUE")) {
            assertEquals(StarPrinterModel.TSP100IV, modelDetectionInformation.model)
            assertEquals(StarPrinterEmulation.StarPRNT, emulation)
            assertFalse(modelDetectionInformation.isProvisional)
        }
        // The 'SK' suffix in the extended name picks the SK variant for the same device model.
        assertEquals(StarPrinterModel.TSP100IV_SK, lanSpec("TSP143IV (STR-001)", "TSP143IVUE SK").modelDetectionInformation.model)
        // With no extended name the device model alone decides, and FVP10 uses StarLine.
        with(lanSpec("FVP10 (STR_T-001)", null)) {
            assertEquals(StarPrinterModel.FVP10, modelDetectionInformation.model)
            assertEquals(StarPrinterEmulation.StarLine, emulation)
        }
    }

    @Test
    fun anExactPatternOfAnyModelBeatsALoosePatternAndOnlyALooseMatchIsEstimated() {
        // 'TSP143V' matches only a loose pattern, so the result is TSP100IV_SK.
        val loose = PrinterSpec.findByModelName("TSP143V (STR-001)")
        assertEquals(StarPrinterModel.TSP100IV_SK, loose.model)
        assertTrue(loose.isModelEstimated() && loose.isProvisional)
        // TSP100IV's loose product name comes first in the table, TSP100IIIU's exact one later.
        val exact = PrinterSpec.findByProductName("Star TSP143IIIU", 3)
        assertEquals(StarPrinterModel.TSP100IIIU, exact.model)
        assertFalse(exact.isModelEstimated())
        // 'Star TSP143' matches no product name, so no model is chosen.
        assertEquals(StarPrinterModel.Unknown, PrinterSpec.findByProductName("Star TSP143", 3).model)
        // A null model name gives Unknown.
        assertEquals(StarPrinterModel.Unknown, PrinterSpec.findByModelName(null).model)
    }

    @Test
    fun bluetoothPeripheralAndUsbNamesGiveTheirModels() {
        val bluetooth = PrinterSpec.findByBluetoothName("TSP100-A1B2C")
        assertEquals(StarPrinterModel.TSP100IIIBI, bluetooth.model)
        // A Bluetooth name gives a fallback model that is provisional but not estimated.
        assertTrue(bluetooth.isFallbackModel() && bluetooth.isProvisional && !bluetooth.isModelEstimated())
        assertEquals(StarPrinterModel.mC_Print3, PrinterSpec.findByBluetoothName("mC-Print3-4F2A").model)
        assertEquals(StarPrinterModel.mC_Label2, PrinterSpec.findByPeripheralName("mC-Label2").model)
        assertEquals(StarPrinterModel.mC_Connect_Drawer, PrinterSpec.findByPeripheralName("MCD10").model)
        // CD5 needs its product ID as well as its name.
        assertEquals(StarPrinterModel.CD5, PrinterSpec.findByProductName("Star Micronics USB Device", 0x1013).model)
        // The generic USB name with any other product ID, or with none, gives Unknown.
        assertEquals(StarPrinterModel.Unknown, PrinterSpec.findByProductName("Star Micronics USB Device", 3).model)
        assertEquals(StarPrinterModel.Unknown, PrinterSpec.findByProductName("Star Micronics USB Device", null).model)
    }

    @Test
    fun theTableHoldsEveryModelWithAnEmulation() {
        val specs = PrinterSpec.buildSpecMap()
        // Every model except Unknown has an entry in the table, and Unknown has none.
        assertEquals(StarPrinterModel.values().toSet() - StarPrinterModel.Unknown, specs.keys)
        assertTrue(specs.keys.none { it.emulation == StarPrinterEmulation.Unknown })
    }
}
