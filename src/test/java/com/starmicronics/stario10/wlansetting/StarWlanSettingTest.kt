/*
 * Exercises Wi-Fi setup over Bluetooth LE. advertise() attaches a BlePeripheralStandIn carrying
 * manufacturer data built from device's service status, and every write to it is forwarded to
 * WLanSettingDevice.receive, whose answer is sent back. The tests cover three things: discovery
 * reporting the service status; listing access points, joining one and resetting; and rejecting a
 * bad APInfo before any command goes out. The one WLanSettingDevice keeps its configuration across
 * calls within a test, so call order matters: setupConnection changes what loadCurrentInfo reads
 * next, and initSetting resets it.
 */
package com.starmicronics.stario10.wlansetting

import android.os.Looper
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarHardware
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.StarSettingDevice
import com.starmicronics.stario10.StarSettingDeviceDiscoveryManager
import com.starmicronics.stario10.StarSettingDeviceDiscoveryManagerFactory
import java.util.UUID
import java.util.function.Consumer
import java.util.function.Function
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ble.BlePeripheralStandIn
import standin.setting.WLanSettingDevice

@RunWith(RobolectricTestRunner::class)
class StarWlanSettingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The MAC matches the peripheral address in advertise(); without colons it is the identifier
     * used in opened() and asserted after discovery. Kitchen is WPA2-PSK on channel 6 with RSSI
     * -48, and Guest is open. The second argument is the SSID that loadCurrentInfo reports after
     * initSetting.
     */
    private val device = WLanSettingDevice("00:11:62:0B:1E:02", "mC-Label2-Setup", listOf(
        WLanSettingDevice.AccessPoint("Kitchen", "10:20:30:40:50:60", 6, -48, "WPA2-PSK", "frikadeller"),
        WLanSettingDevice.AccessPoint("Guest", "10:20:30:40:50:61", 11, -70, "OPEN", "")))

    /**
     * Each call attaches a fresh peripheral. The Function receives the reply sink and returns the
     * consumer for written bytes, which passes each write to device.receive and sends its answer
     * back.
     */
    private fun advertise() = StarHardware.attach(BlePeripheralStandIn(
        "00:11:62:0B:1E:02", "mC-Label2-1E02", true, UUID.fromString("01FF0100-BA5E-F4EE-5CA1-EB1E5E4B1CE1"),
        UUID.fromString("01FF0101-BA5E-F4EE-5CA1-EB1E5E4B1CE1"), UUID.fromString("01FF0102-BA5E-F4EE-5CA1-EB1E5E4B1CE1"),
        BlePeripheralStandIn.starManufacturerData(true, true, device.serviceStatus(), "mC-Label2"),
        Function { replies -> Consumer<ByteArray> { replies.accept(device.receive(it)) } }))

    /**
     * The setting is constructed first, the peripheral is advertised before opening, and the call
     * blocks until the open completes, so tests receive an already-open StarWLanSetting.
     */
    private fun opened() = StarWLanSetting(StarConnectionSettings(InterfaceType.BluetoothLE, "0011620B1E02"), context)
        .also { advertise(); runBlocking { it.openAsync().await() } }

    @Test
    fun discoveryReportsTheSettingDeviceWithItsServiceStatus() {
        // Feeds the device a command sequence joining Kitchen before anything is advertised. The
        // advertised service status then reports infrastructure mode with a succeeded connection,
        // as asserted at the end of this test.
        device.receive("ATWPROF=2\rATWSSID=Kitchen\rATWSEC=WPA2-PSK\rATWPSK=frikadeller\rATWSET=1\r".toByteArray())
        advertise()
        val found = mutableListOf<StarSettingDevice>()
        var finished = false
        StarSettingDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.BluetoothLE), context).apply {
            discoveryTime = 500
            callback = object : StarSettingDeviceDiscoveryManager.Callback {
                override fun onSettingDeviceFound(settingDevice: StarSettingDevice) { found.add(settingDevice) }
                override fun onDiscoveryFinished() { finished = true }
            }
            startDiscovery()
        }
        // Robolectric's main looper runs posted work only when idled, so the loop keeps idling it.
        // If the finish callback is delivered there and idle() is skipped, the loop would spin
        // forever.
        while (!finished) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // single() also checks that the peripheral was reported exactly once.
        assertEquals("0011620B1E02", found.single().connectionSettings.identifier)
        assertEquals(StarPrinterModel.mC_Label2, found.single().information?.model)
        // The status is read from the discovered device without calling openAsync. The !! fails
        // the test if no status was obtained.
        val status = StarWLanSetting(found.single()).getServiceStatus()!!
        assertTrue(status.isInfrastructureMode && status.isAPConnectionSucceeded && !status.isWlanDisabled)
    }

    @Test
    fun listsAccessPointsSetsUpAConnectionAndResets() = runBlocking {
        val setting = opened()
        // The order follows the list given to WLanSettingDevice.
        assertEquals(listOf("Kitchen", "Guest"), setting.fetchNearbyAccessPointInfo().await().map { it.ssid })
        setting.setupConnection(APInfo(WLanMode.Infrastructure, "Kitchen", WLanSecurityType.WPA2Personal, "frikadeller")).await()
        setting.loadCurrentInfo().await().run {
            // After joining Kitchen, the channel, BSSID and RSSI come from the matching access
            // point. isKeyHidden is true even though a key was set.
            assertEquals(listOf<Any>("Kitchen", WLanMode.Infrastructure, 6, "10:20:30:40:50:60", WLanSecurityType.WPA2Personal, -48, true),
                listOf(ssid, wlanMode, channel, bssid, securityType, rssi, isKeyHidden))
        }
        // Not joined (no such access point): the SSID comes from the separate ATWSSID? query.
        setting.setupConnection(APInfo(WLanMode.Infrastructure, "Office", WLanSecurityType.Auto, "frikadeller")).await()
        assertEquals(listOf<Any>("Office", 0), setting.loadCurrentInfo().await().run { listOf(ssid, channel) })
        setting.initSetting().await()
        setting.loadCurrentInfo().await().run {
            assertEquals(listOf<Any>("mC-Label2-Setup", WLanMode.AccessPoint, WLanSecurityType.Open), listOf(ssid, wlanMode, securityType))
        }
        setting.closeAsync().await()
    }

    @Test
    fun aRejectedAPInfoFailsBeforeAnythingIsSent() {
        val setting = opened()
        // Snapshot of every command received so far, including those from opening. Equality
        // afterwards shows the rejected setup sent nothing.
        val sent = device.commands()
        assertThrows(StarIO10ArgumentException::class.java) {
            // The passphrase "short" is the only difference from the accepted Kitchen setup, so
            // its length is what causes the rejection.
            runBlocking { setting.setupConnection(APInfo(WLanMode.Infrastructure, "Kitchen", WLanSecurityType.WPA2Personal, "short")).await() }
        }
        assertEquals(sent, device.commands())
    }
}
