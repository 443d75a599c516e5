/*
 * Maps a mode string to WLanMode: "uAP" and "AP" give AccessPoint, "Station" gives Infrastructure,
 * and anything else, including differently cased text, gives Unknown.
 */
package com.starmicronics.stario10.internal.wlansetting

import com.starmicronics.stario10.wlansetting.WLanMode

class WLanModeParser {

   companion object Parser {
      fun parse(value: String): WLanMode {
         return when (value) {
            "uAP" -> WLanMode.AccessPoint
            "AP" -> WLanMode.AccessPoint
            "Station" -> WLanMode.Infrastructure
            else -> WLanMode.Unknown
         }
      }
   }
}
