/*
 * Sends a firmware image to the printer in chunks, choosing the chunk size and the timeout for
 * each write from the port's interface type. It also enforces an overall time limit. Over BLE the
 * limit grows with the number of chunks, while other interfaces get a fixed 300-second limit. A
 * fixed wait follows the last chunk.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware.firmwareupdater

import android.bluetooth.BluetoothGattCharacteristic
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.PrinterControl2
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.util.ByteArrayUtil
import com.starmicronics.stario10.internal.util.Stopwatch

internal class DefaultFirmwareUpdater(
    override val port: PrinterPort, override val printerControl: PrinterControl2
) : FirmwareUpdaterBase(port, printerControl) {
    override fun sendFirmware(data: ByteArray) {
        val isBLE = port.getRawPort().interfaceType == InterfaceType.BluetoothLE
        val chunkSize: Int
        val timeoutMs: Int

        // Over BLE, the raw port is switched to acknowledged writes before any chunk is sent.
        if (isBLE) {
            (port.getRawPort() as BluetoothLeRawPort).writeMode = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            chunkSize = 512
            timeoutMs = 3_000
        } else {
            chunkSize = 128 * 1_024
            timeoutMs = 15_000
        }

        val chunks = ByteArrayUtil.split(data, chunkSize)
        // If the split yields 4 chunks over BLE, the budget is 4 × 3,000 = 12,000 ms.
        val maxTimeMillis = if (isBLE) {
            chunks.size * timeoutMs
        } else {
            300_000
        }

        val stopwatch = Stopwatch()
        stopwatch.start()

        for (chunk in chunks) {
            port.write(chunk.toList(), timeoutMs)

            // The budget is checked only after each write returns, so one slow write can run past
            // it before the exception is thrown.
            if (maxTimeMillis < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.errorText)
                Logger.newLogger(this).logInfo { exception.toString() }
                throw exception
            }
        }

        // Wait 10 seconds after all chunks have been sent
        Thread.sleep(10_000)
    }

}
