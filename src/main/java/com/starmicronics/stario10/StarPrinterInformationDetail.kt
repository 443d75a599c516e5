/*
 * Groups the LAN, Bluetooth, Bluetooth LE and USB details of one printer. It can only be created
 * inside the module, where each group starts empty and is then filled in.
 */
package com.starmicronics.stario10

/**
 * プリンターの詳細情報を表します。
 */
class StarPrinterInformationDetail
internal constructor() {
    /**
     * IPアドレス、MACアドレス、ユニークIDを取得します。
     */
    var lan = StarPrinterInformationLan()
        internal set

    /**
     * アドレス、端末名を取得します。
     */
    var bluetooth = StarPrinterInformationBluetooth()
        internal set

    /**
     * アドレス、端末名を取得します。
     */
    var bluetoothLE = StarPrinterInformationBluetoothLE()
        internal set

    /**
     * ポート名、USBシリアルナンバーを取得します。
     */
    var usb = StarPrinterInformationUsb()
        internal set

    override fun toString(): String {
        return "lan : [ $lan ] bluetooth : [ $bluetooth ] bluetoothLE : [ $bluetoothLE ] usb : [ $usb ]"
    }
}
