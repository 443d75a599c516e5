/*
 * Launches the app through AppStart and checks the activity it starts. It covers the requested
 * orientation on a default and on a sw600dp screen, the React root bound to "main", the native
 * modules in registration order and the one network callback NetworkStatus registers. It also
 * checks back-press behaviour on either side of API 30.
 */
package dk.galvefen.admin

import android.net.ConnectivityManager
import android.os.Build
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsMainActivityWithTheModulesAndTheReactRoot() {
        val activity = AppStart.launch()
        assertTrue(activity is MainActivity)
        assertEquals(7, activity.requestedOrientation)
        val root = activity.window.decorView.findViewWithTag<ReactRootView>(ReactRootView.TAG)
        assertEquals("main", root.moduleName)
        val modules = AppStart.reactContext(activity).nativeModules.map { it.getName() }
        // The comparison is order-sensitive, so adding, removing or reordering a module breaks it.
        assertEquals(listOf("EpsonPrint", "EscPosPrint", "NetworkStatus"), modules)
        // NetworkStatus.initialize() registered its network callback.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Exactly one callback is expected, so any further registration during launch raises the
        // count.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun largeScreensRotateFreely() {
        // The sw600dp qualifier gives a large screen, which requests a different orientation from
        // the 7 asserted in the default test.
        assertEquals(10, AppStart.launch().requestedOrientation)
    }

    @Test
    fun backPressMovesTheTaskBackOnApi30AndBelowAndFinishesAbove() {
        val modern = AppStart.launch()
        // At the runtime's default SDK level, back finishes the activity.
        modern.onBackPressed()
        assertTrue(modern.isFinishing)

        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field, so it is overwritten by reflection and restored in finally;
        // otherwise later tests in the same JVM would see 30.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            val old = AppStart.launch()
            // Marked as task root before pressing back. The assertions then expect the task moved
            // back and the activity not finishing.
            shadowOf(old).setIsTaskRoot(true)
            old.onBackPressed()
            assertTrue(shadowOf(old).isTaskMovedToBack)
            assertFalse(old.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
