package com.starmicronics.stario10.internal.command

/**
 * The Star commands that PrinterSession sends around a print job (Star Line mode and StarPRNT
 * command specifications). Completion is tracked with the ASB ETB counter: the reset command
 * clears it, and the completion command (ETB) raises it by one once everything before it has been
 * printed.
 */
internal object CommandSet {
    object StatusCommandSet {
        /**
         * ESC ACK SOH: the printer answers with its ASB status at once.
         */
        fun requestCommand(): List<Byte> = listOf(0x1B, 0x06, 0x01)

        /**
         * A status request, led by CAN (cancel print data) and by ESC RS E 0 (clear the ETB counter
         * and ETB status) when asked for, so that the answer shows the cleared state.
         */
        fun clearCommand(cancelData: Boolean, clearCounter: Boolean): List<Byte> =
            (if (cancelData) listOf<Byte>(0x18) else emptyList()) +
                (if (clearCounter) PrintCommands.PrintCommandSet.resetCommand() else emptyList()) +
                requestCommand()
    }
}

internal class InitCommands {
    object InitCommandSet {
        /**
         * ESC @: initializes the printer's settings.
         */
        fun initializeCommand(): List<Byte> = listOf(0x1B, 0x40)
    }
}

internal class PaperCommands {
    object PaperCommandSet {
        /**
         * ESC GS ETX 3 0 0: start of document.
         */
        fun startCommand(): List<Byte> = listOf(0x1B, 0x1D, 0x03, 0x03, 0x00, 0x00)

        /**
         * ESC GS ETX 4 0 0: end of document.
         */
        fun endCommand(): List<Byte> = listOf(0x1B, 0x1D, 0x03, 0x04, 0x00, 0x00)
    }
}

internal class PrintCommands {
    object PrintCommandSet {
        /**
         * ESC RS E 0: clears the ASB ETB counter and the ETB status.
         */
        fun resetCommand(): List<Byte> = listOf(0x1B, 0x1E, 0x45, 0x00)

        /**
         * ETB: raises the ASB ETB counter once the data before it has been printed.
         */
        fun completionCommand(): List<Byte> = listOf(0x17)
    }
}
