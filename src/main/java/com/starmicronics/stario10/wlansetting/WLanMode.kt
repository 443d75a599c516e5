package com.starmicronics.stario10.wlansetting

/**
 * value is the ASCII digit sent after ATWPROF=. Unknown sends '0', which sets no profile: the
 * device goes back to its factory settings, and that is how WLanSettingControl.resetWLan uses it.
 */
enum class WLanMode(val value: Int) {
    AccessPoint('1'.code),
    Infrastructure('2'.code),
    Unknown('0'.code)
}
