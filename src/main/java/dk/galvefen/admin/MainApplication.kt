/*
 * Builds the React Native host once, when the application object is made. Its package list holds
 * one package written inline, and each call to createNativeModules makes new instances of the
 * three modules around the React context it is given.
 */
package dk.galvefen.admin

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's start: its React Native host registers the three native modules. */
class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(object : ReactPackage {
      override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(EpsonPrintModule(reactContext), EscPosPrintModule(reactContext), NetworkStatusModule(reactContext))
    })
  }
}
