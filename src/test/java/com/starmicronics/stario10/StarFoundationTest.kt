/*
 * Checks the address helpers and the timing of StarDeviceDiscoveryManagerImpl. Search overrides
 * the availability check and the search itself, so that a discovery keeps polling its cancellation
 * token and calls onDiscoveryFinished once the token is cancelled. That callback counts down
 * finished, which lets the test see that startDiscovery ends a discovery after discoveryTime and
 * that stopDiscovery ends it early.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.stardevicediscoverymanager.StarDeviceDiscoveryManagerImpl
import com.starmicronics.stario10.internal.util.AddressNormalizer
import com.starmicronics.stario10.internal.util.AddressValidator
import com.starmicronics.stario10.internal.util.CancellationToken
import com.starmicronics.stario10.internal.util.Validator
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StarFoundationTest {
    @Test
    fun addressesAreComparedInOneFormAndOnlyMacAddressesAreChanged() {
        // MAC addresses lose their ':' or '-' separators and are upper-cased; an IP address is
        // returned unchanged and null becomes an empty string.
        assertEquals("001162AABBCC", AddressNormalizer.normalize("00:11:62:aa:bb:cc"))
        assertEquals("001162AABBCC", AddressNormalizer.normalize("00-11-62-AA-BB-CC"))
        assertEquals("192.168.1.20", AddressNormalizer.normalize("192.168.1.20"))
        assertEquals("", AddressNormalizer.normalize(null))
        // Puts colons back between each pair of digits.
        assertEquals("00:11:62:AA:BB:CC", AddressNormalizer.toBluetoothAddress("001162AABBCC"))
        assertTrue(AddressValidator.isAddress("00:11:62:aa:bb:cc") && AddressValidator.isAddress("001162AABBCC"))
        // Mixed separators fail, as does a word.
        assertFalse(AddressValidator.isAddress("00:11:62-AA:BB:CC") || AddressValidator.isAddress("Unavailable"))
        assertTrue(Validator.isValidAddress("10.77.0.5"))
        // Four dotted parts up to 255 pass; 256, three parts or a MAC address fail.
        assertFalse(Validator.isValidAddress("10.77.0.256") || Validator.isValidAddress("001162AABBCC") || Validator.isValidAddress("10.77.0"))
    }

    /** A search that runs until its token is cancelled, as the discovery managers' searches do. */
    private class Search : StarDeviceDiscoveryManagerImpl(RuntimeEnvironment.getApplication()) {
        val finished = CountDownLatch(1)
        /**
         * Left empty.
         */
        override fun checkAvailability() {}
        override suspend fun search(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken) {
            // Polls the token every 10 ms and never finishes on its own, so only cancellation ends
            // it.
            while (!cancellationToken.isCancelled) delay(10)
            callback.onDiscoveryFinished()
        }
    }

    private fun search() = Search().apply {
        callback = object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) {}
            override fun onDiscoveryFinished() = finished.countDown()
        }
    }

    @Test
    fun aDiscoveryEndsAfterItsDiscoveryTimeOrWhenStopped() {
        val timed = search().apply { discoveryTime = 300 }
        val started = System.nanoTime()
        timed.startDiscovery()
        assertTrue(timed.isActive)
        assertTrue(timed.finished.await(5, TimeUnit.SECONDS))
        // At least 300 ms passed, so the discovery was not ended before its discoveryTime.
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 300)

        // A discoveryTime of 60000 would outlast the 2 s wait, so a finish within 2 s proves that
        // stopDiscovery ended it.
        val stopped = search().apply { discoveryTime = 60000 }
        stopped.startDiscovery()
        stopped.stopDiscovery()
        assertTrue(stopped.finished.await(2, TimeUnit.SECONDS))
    }
}
