// Stand-in for React Native's defaults package: the delegate that MainActivity extends
// and the new-architecture flag it passes.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

object DefaultNewArchitectureEntryPoint {
    /** Fabric renders views; the console stand-in renders none, so this only passes through. */
    val fabricEnabled: Boolean = true
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
