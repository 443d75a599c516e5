/*
 * Builds the byte sequences for the WLAN setting commands. Each builder returns a fixed command
 * prefix, followed by the argument for setters, and every result ends with the byte value of
 * ControlCode.CR. The builders are stateless companion functions that return new lists, so callers
 * may build commands in any order. Query builders take no input, while buildMode, buildSsid,
 * buildSecurity and buildPassword append values supplied by the caller.
 */
package com.starmicronics.stario10.internal.wlansetting.command

import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.wlansetting.WLanMode
import com.starmicronics.stario10.wlansetting.WLanSecurityType

class WLanCommands {

   class Commands {

      companion object CommandBuilder {

         // # ATWINSPECT
         fun buildWlanInspect(): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57, 0x49,
               0x4E, 0x53, 0x50, 0x45,
               0x43, 0x54
            )

            return command + ControlCode.CR.byteValue
         }

         // # ATW
         fun buildWlanQuery(): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57
            )

            return command + ControlCode.CR.byteValue
         }

         // ATWSEC?
         fun buildSecurityQuery(): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57, 0x53,
               0x45, 0x43, 0x3F
            )

            return command + ControlCode.CR.byteValue
         }

         // # ATWSSID?
         fun buildSsidQuery(): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57, 0x53,
               0x53, 0x49, 0x44, 0x3F
            )

            return command + ControlCode.CR.byteValue
         }


         // # ATWSET=1
         fun buildWlanEnable(): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57, 0x53,
               0x45, 0x54, 0x3D
            )

            // The argument is the fixed byte 0x31, so this builder cannot send any other value.
            return command + listOf<Byte>(0x31) + ControlCode.CR.byteValue
         }

         // # ATWS
         fun buildStatusQuery(): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57, 0x53
            )

            return command + ControlCode.CR.byteValue
         }


         // # ATWPROF=
         fun buildMode(targetMode: WLanMode): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57, 0x50,
               0x52, 0x4F, 0x46, 0x3D
            )

            // targetMode.value is converted with toByte and sent as a single byte after the
            // prefix.
            return command + listOf(targetMode.value.toByte()) + ControlCode.CR.byteValue
         }

         // # ATWSSID=
         fun buildSsid(ssid: String): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57, 0x53,
               0x53, 0x49, 0x44, 0x3D
            )

            // String.toByteArray encodes as UTF-8 by default, so a non-ASCII SSID takes several
            // bytes per character; no length check or escaping is applied here.
            return command + ssid.toByteArray().toList() + ControlCode.CR.byteValue
         }

         // # ATWSEC=
         fun buildSecurity(securityType: WLanSecurityType): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57, 0x53,
               0x45, 0x43, 0x3D
            )

            // securityType.value is appended unchanged between the prefix and the final
            // ControlCode.CR byte.
            return command + securityType.value + ControlCode.CR.byteValue
         }

         // # ATWPSK=
         fun buildPassword(password: String): List<Byte> {

            val command: List<Byte> = listOf(
               0x41, 0x54, 0x57, 0x50,
               0x53, 0x4B, 0x3D
            )

            // The password is encoded as UTF-8 and appended as is, with no escaping or length
            // check.
            return command + password.toByteArray().toList() + ControlCode.CR.byteValue
         }
      }
   }
}
