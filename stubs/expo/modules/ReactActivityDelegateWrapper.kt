// Stand-in for Expo's ReactActivityDelegateWrapper: it hands each lifecycle call to the
// wrapped React Native delegate.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.ReactApplicationContext

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
    override fun getMainComponentName(): String? = delegate.mainComponentName
    override fun getReactContext(): ReactApplicationContext? = delegate.reactContext
    /**
     * Only forwards to the wrapped delegate, whereas Expo's wrapper also runs its packages'
     * activity lifecycle listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
    override fun onDestroy() = delegate.onDestroy()
    override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
