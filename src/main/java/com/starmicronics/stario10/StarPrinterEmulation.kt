package com.starmicronics.stario10

/**
 * The command language a printer speaks; StarXpandCommandParser turns commands into the bytes of
 * one of these.
 */
enum class StarPrinterEmulation {
    Unknown,
    StarPRNT,
    StarLine,
    StarGraphic,
    StarDot,
    EscPos,
    EscPosMobile,
    StarCD5,
}
