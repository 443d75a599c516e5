package com.starmicronics.stario10.internal.command

/**
 * The UDP 22222 search requests of the Star LAN interfaces: "STR_BCAST" in a 16-byte field, the
 * request version ("RQ" + version) in a 9-byte field, then the request type bytes.
 */
internal object CommandBytes {
    enum class Probe(val version: String) {
        V4_0_0("4.0.0"),
        V1_0_0("1.0.0"),
    }

    fun encode(probe: Probe): List<Byte> {
        val name = "STR_BCAST".toByteArray().toList()
        val version = "RQ${probe.version}".toByteArray().toList()
        return name + List<Byte>(16 - name.size) { 0 } + version + List<Byte>(9 - version.size) { 0 } + listOf<Byte>(0x1C, 0x64, 0x31)
    }
}
