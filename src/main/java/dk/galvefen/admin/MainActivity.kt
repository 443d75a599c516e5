package dk.galvefen.admin

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Orientation and the splash screen are set up before super.onCreate, which creates the React
   * view.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Devices with a smallest width of 600 dp or more rotate freely; smaller
    // devices stay in portrait.
    requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= 600)
      ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    // Register the splash screen on this activity.
    SplashScreenManager.registerOnActivity(this)
    // Saved instance state is deliberately not restored.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is
   * used to schedule rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag fabricEnabled.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  /**
   * On Android 11 and below, back moves the task to the background instead of
   * finishing the root activity.
   */
  override fun invokeDefaultOnBackPressed() {
        // VERSION_CODES.R is API 30, Android 11.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // moveTaskToBack(false) moves the task only when this activity is the task root, and
            // returns false otherwise.
            if (!moveTaskToBack(false)) {
                // For non-root activities, use the default implementation to finish them.
                super.invokeDefaultOnBackPressed()
            }
            // Returning here keeps the default handling from running a second time after the task
            // was moved back.
            return
        }

        // Use the default `onBackPressed` implementation.
        super.invokeDefaultOnBackPressed()
    }
}
