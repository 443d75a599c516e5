/*
 * Holds what is known about one printer: its model and emulation, plus internal per-interface
 * records, any of which may be null. getDetail copies a public subset of those records into a
 * fresh StarPrinterInformationDetail on each call, leaving fields null where a record is missing.
 * getReserved flattens the connection identifier and each present record into one map through
 * ObjectDumper and adds two model-detection flags. toString calls both, so it logs the
 * reserved-parameter warning every time it runs.
 */
package com.starmicronics.stario10

import android.util.Log
import com.starmicronics.stario10.internal.autoswitchinterface.DeviceInformation
import com.starmicronics.stario10.internal.printerinformation.BluetoothInformation
import com.starmicronics.stario10.internal.printerinformation.BluetoothLEInformation
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.internal.printerinformation.UsbDeviceInformation
import com.starmicronics.stario10.internal.util.ObjectDumper

/**
 * プリンターの情報を表します。
 */
class StarPrinterInformation {
    /**
     * プリンターのモデルを取得します。
     */
    var model: StarPrinterModel = StarPrinterModel.Unknown
        internal set

    /**
     * プリンターのエミュレーションを取得します。
     */
    var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
        internal set

    /**
     * プリンターの接続識別子を取得します。
     */
    internal var connectionIdentifier: DeviceInformation = DeviceInformation()

    internal var nicInformation: NicInformation? = null

    internal var bluetoothInformation: BluetoothInformation? = null

    internal var bluetoothLEInformation: BluetoothLEInformation? = null

    internal var usbDeviceInformation: UsbDeviceInformation? = null

    internal var usbAccessoryInformation: UsbAccessoryInformation? = null

    internal var modelDetectionInformation: ModelDetectionInformation? = null

    /**
     * プリンターの追加情報を取得します。
     */
    fun getDetail(): StarPrinterInformationDetail {
        val detail = StarPrinterInformationDetail()
        detail.lan.ipAddress = nicInformation?.ipAddress
        detail.lan.macAddress = nicInformation?.macAddress
        detail.lan.uniqueId = nicInformation?.uniqueId
        // The Bluetooth address comes from the connection identifier, not from
        // bluetoothInformation, so it can be set even when that record is null.
        detail.bluetooth.address = connectionIdentifier.bluetoothAddress
        detail.bluetooth.deviceName = bluetoothInformation?.getBluetoothDevice()?.name
        detail.bluetoothLE.address = bluetoothLEInformation?.address
        detail.bluetoothLE.deviceName = bluetoothLEInformation?.deviceName
        // A USB device takes precedence and its device name becomes the port name; only when there
        // is none is the accessory model used instead.
        if (usbDeviceInformation?.getUsbDevice() != null) {
            detail.usb.portName = usbDeviceInformation?.getUsbDevice()?.deviceName
        } else {
            detail.usb.portName = usbAccessoryInformation?.getUsbAccessory()?.model
        }
        detail.usb.usbSerialNumber = connectionIdentifier.usbSerialNumber
        return detail
    }

    /**
     * プリンターの内部情報を取得します。
     */
    fun getReserved(): Map<String, Any?> {
        Log.w("StarPrinterInformation", "Reserved parameter.")
        val fieldMap = mutableMapOf<String, Any?>()
        val formatter = ObjectDumper.DumpFormatter

        // Records are merged in this order and putAll overwrites existing keys, so a field name
        // shared by two records keeps the value from the last one present.
        fieldMap.putAll(formatter.toFieldMap(connectionIdentifier))

        nicInformation?.let {
            fieldMap.putAll(formatter.toFieldMap(it))
        }

        bluetoothInformation?.let {
            fieldMap.putAll(formatter.toFieldMap(it))
        }

        bluetoothLEInformation?.let {
            fieldMap.putAll(formatter.toFieldMap(it))
        }

        usbDeviceInformation?.let {
            fieldMap.putAll(formatter.toFieldMap(it))
        }

        usbAccessoryInformation?.let {
            fieldMap.putAll(formatter.toFieldMap(it))
        }

        // Model detection adds only these two computed flags, not its whole field map.
        modelDetectionInformation?.let {
            fieldMap["isModelEstimated"] = it.isModelEstimated()
            fieldMap["isFallbackModel"] = it.isFallbackModel()
        }

        return fieldMap
    }

    override fun toString(): String{
        return "model : $model, emulation : $emulation, detail: [ ${getDetail()} ] reserved : [ ${getReserved()} ]"
    }
}
