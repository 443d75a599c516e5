package com.starmicronics.stario10.internal.settingdeviceport

import com.starmicronics.stario10.internal.rawport.RawPort

/**
 * The setting port of a device that takes AT commands (the Bluetooth LE AT service). Every
 * command is answered, so a reply left unread is all the device side can still hold.
 */
internal class AtCommandSettingPort(rawPort: RawPort) : AbstractSettingPort(rawPort) {
    // The raw port is already open; the channel starts with no stale replies.
    override fun connect(timeout: Int) = clear()

    override fun send(data: List<Byte>, timeout: Int) = writeBytes(data, timeout)

    // Returns at once with what has arrived, at most size bytes, possibly none.
    override fun receive(size: Int): List<Byte> = readAvailable(size)

    override fun clear() = rawPort.discard()

    override fun flushDevice(timeout: Int) = clear()
}
