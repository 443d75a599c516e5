/*
 * Holds the USB port name and serial number; the port name is either a USB device name or a USB
 * accessory model.
 */
package com.starmicronics.stario10

/**
 * USBの詳細情報を表します。
 */
class StarPrinterInformationUsb {
    /**
     * ポート名を取得します。
     */
    var portName: String? = null
        internal set

    /**
     * USBシリアルナンバーを取得します。
     */
    var usbSerialNumber: String? = null
        internal set

    override fun toString(): String {
        return "portName : $portName usbSerialNumber : $usbSerialNumber"
    }
}
