package com.starmicronics.stario10.internal.command

/**
 * The lowest interface firmware ("RS") version, the default of the models' version thresholds.
 */
internal class CommandSpec {
    enum class Version(val text: String) {
        V1_0_0("1.0.0"),
    }
}
