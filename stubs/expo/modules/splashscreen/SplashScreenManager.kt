// Stand-in for Expo's splash screen: registerOnActivity shows the app's splash, the
// drawable splashscreen_logo on the colour splashscreen_background, until the React root view
// replaces the activity's content.
package expo.modules.splashscreen

import android.app.Activity
import android.widget.ImageView

object SplashScreenManager {
    fun registerOnActivity(activity: Activity) {
        val res = activity.resources
        val logo = res.getIdentifier("splashscreen_logo", "drawable", activity.packageName)
        val background = res.getIdentifier("splashscreen_background", "color", activity.packageName)
        activity.setContentView(ImageView(activity).apply {
            tag = "splash"
            setImageResource(logo)
            setBackgroundColor(activity.getColor(background))
        })
    }
}
