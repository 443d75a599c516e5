/*
 * Opens a Bluetooth LE GATT link to one device and turns the platform's asynchronous callbacks
 * into blocking calls. Each public method starts an operation, then polls the volatile _state
 * every 10 ms until gattCallback moves it to the expected value or the timeout passes. connect
 * stores the BluetoothGatt that the later calls use and negotiates the MTU; service discovery,
 * characteristic checks and notification setup follow, and disconnect closes and forgets the link.
 * Notified bytes from every enabled characteristic go into one shared response queue, and
 * writeCharacteristic keeps one write in flight through a mutex that the write callback releases.
 */
package com.starmicronics.stario10.internal.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

/**
 * Sent as the MTU request in connect, and the value of mtu until a negotiation succeeds.
 */
private const val DEFAULT_MTU = 251

@SuppressLint("MissingPermission")
internal class GattConnection(private val device: BluetoothDevice, private val context: Context) {

  /**
   * Descriptor that enableNotification writes ENABLE_NOTIFICATION_VALUE to on each characteristic.
   */
  private val CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

  /**
   * The first status makes onConnectionStateChange ask for a retry whatever the new state is. The
   * second makes onDescriptorWrite report a pairing failure.
   */
  private object GattStatusCodes {
    const val GATT_ERROR_CONNECTION = 0x85
    const val GATT_AUTH_FAILURE = 137
  }
  /**
   * Declaration order matters. disconnect compares states with >=, so STATE_CONNECTED and every
   * entry after it count as connected, and inserting or moving an entry changes that test.
   */
  private enum class ConnectionState {
    STATE_UNKNOWN,
    STATE_WAITING_CONNECT,
    STATE_RETRY_CONNECT,
    STATE_CONNECTED,
    STATE_MTU_CHANGED,
    STATE_SERVICE_DISCOVERED,
    STATE_CHARACTERISTIC_DISCOVERED,
    STATE_DESCRIPTION_WRITTEN,
    STATE_WAITING_DISCONNECT,
    STATE_DISCONNECTED,
    STATE_AUTH_FAIL
  }

  private var _gatt: BluetoothGatt? = null
  private var _enabled = false
  private val _responseQueue = ByteQueue<Byte>()
  /**
   * Callbacks write it on a platform thread and the polling loops read it on the caller's thread,
   * so it must stay volatile for the loops to see changes.
   */
  @Volatile
  private var _state = ConnectionState.STATE_UNKNOWN
  /**
   * onMtuChanged subtracts this from the negotiated MTU to get the payload size it stores in mtu.
   */
  private val ATT_HEADER_SIZE = 3

  val services: List<BluetoothGattService>?
    get() = _gatt?.services

  /**
   * waitForBonding sets this to true when bonding completes; otherwise only this setter changes
   * it.
   */
  var enabled: Boolean
    get() = _enabled
    set(v) {
      _enabled = v
    }

  /**
   * Takes size bytes from the shared response queue. removeBytes makes the same take call, so the
   * two behave alike.
   */
  fun dequeueBytes(size: Int): List<Byte> = _responseQueue.take(size)

  fun removeBytes(size: Int): List<Byte> = _responseQueue.take(size)

  fun pollBytesInRange(range: Range<Int>): List<Byte> = _responseQueue.take(range)

  /**
   * Holds the raw DEFAULT_MTU until onMtuChanged succeeds. After that it holds the usable payload
   * size, with the header and version adjustments already taken off.
   */
  var mtu: Int = DEFAULT_MTU

  /**
   * Characteristics whose notifications are being enabled, one descriptor write at a time;
   * _notifyListIndex points to the one whose write is pending.
   */
  private var _notifyCharacteristicList: ArrayList<BluetoothGattCharacteristic> = arrayListOf()
  private var _notifyListIndex = 0


  private val gattCallback = object : BluetoothGattCallback() {

    override fun onCharacteristicChanged(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
    ) {
      super.onCharacteristicChanged(gatt, characteristic, value)
      // On API 33 and later the platform delivers notifications through this overload, so bytes
      // are queued here on those versions.
      _responseQueue.append(value.toList())
    }

    override fun onCharacteristicWrite(
      gatt: BluetoothGatt?,
      characteristic: BluetoothGattCharacteristic?,
      status: Int,
    ) {
      super.onCharacteristicWrite(gatt, characteristic, status)
      // writeCharacteristic reads this once the mutex is released, so it must be stored before the
      // unlock below.
      writeStatus = status
      // This unlocks the mutex that writeCharacteristic locked on another thread, and that wakes
      // the writer's polling loop. A writer that timed out has unlocked it already.
      if (writeMutex.isLocked) writeMutex.unlock()
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
      super.onConnectionStateChange(gatt, status, newState)
      when {
        // This status takes priority over newState, so even a reported connect becomes a retry for
        // the waiting connect loop.
        status == GattStatusCodes.GATT_ERROR_CONNECTION -> {
          _state = ConnectionState.STATE_RETRY_CONNECT
          return
        }
      }
      when (newState) {
        BluetoothProfile.STATE_CONNECTED -> {
          _state = ConnectionState.STATE_CONNECTED
        }

        BluetoothProfile.STATE_DISCONNECTED -> {
          // Only a disconnect started through disconnect(), which sets STATE_WAITING_DISCONNECT
          // first, counts as a clean close. Any other drop becomes STATE_RETRY_CONNECT, which ends
          // connect's wait and leads to a fresh attempt.
          if (_state != ConnectionState.STATE_WAITING_DISCONNECT) {
            _state = ConnectionState.STATE_RETRY_CONNECT
            return
          }
          _state = ConnectionState.STATE_DISCONNECTED
        }
        else -> return
      }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
      super.onMtuChanged(gatt, mtu, status)
      when (status) {
        BluetoothGatt.GATT_SUCCESS -> {
          // For example, a granted 251 gives 248. That becomes 246 on API 34 and later and 243 on
          // API 32 and earlier, and stays 248 on API 33. A failed status leaves _state unchanged,
          // so connect times out.
          var adjustedMtu = mtu - ATT_HEADER_SIZE
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            adjustedMtu -= 2
          }
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            adjustedMtu -= 5
          }
          this@GattConnection.mtu = adjustedMtu
          _state = ConnectionState.STATE_MTU_CHANGED
        }
      }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
      super.onServicesDiscovered(gatt, status)
      when (status) {
        // A failed discovery leaves _state unchanged, so waitForServiceDiscovery keeps polling
        // until its timeout.
        BluetoothGatt.GATT_SUCCESS -> {
          _state = ConnectionState.STATE_SERVICE_DISCOVERED
        }
      }
    }

    override fun onDescriptorWrite(
      gatt: BluetoothGatt?,
      descriptor: BluetoothGattDescriptor?,
      status: Int,
    ) {
      super.onDescriptorWrite(gatt, descriptor, status)
      when (status) {
        GattStatusCodes.GATT_AUTH_FAILURE -> {
          _state = ConnectionState.STATE_AUTH_FAIL
          return
        }
      }
      // Every status except the auth failure moves on to the next characteristic and starts its
      // descriptor write. With three characteristics, enableCharacteristicNotifications starts the
      // first, callbacks one and two start the next two, and the third callback finds the index at
      // 3 and sets STATE_DESCRIPTION_WRITTEN.
      _notifyListIndex += 1

      if (_notifyListIndex < _notifyCharacteristicList.count()) {
        val characteristic = _notifyCharacteristicList[_notifyListIndex]
        enableNotification(gatt, characteristic)
        return
      }
      _state = ConnectionState.STATE_DESCRIPTION_WRITTEN
    }

    override fun onCharacteristicChanged(
      gatt: BluetoothGatt?,
      characteristic: BluetoothGattCharacteristic?,
    ) {
      // The three-argument override's super call can lead here on newer versions, so this check
      // keeps each notification from being queued twice.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        super.onCharacteristicChanged(gatt, characteristic)

        val value = characteristic?.value
        val uuid = characteristic?.uuid

        if (value == null || uuid == null) {
          return
        }
        _responseQueue.append(value.toList())
      }
    }

  }

  /**
   * Discovery runs on the gatt stored by connect. With no gatt, nothing starts and the call ends
   * in the timeout exception.
   */
  fun waitForServiceDiscovery(timeout: Int) {
    val stopwatch = Stopwatch()
    stopwatch.start()
    _gatt?.discoverServices()
    while (_state != ConnectionState.STATE_SERVICE_DISCOVERED) {
      val elapsed = stopwatch.elapsed()
      if (timeout < elapsed) {
        val exception =
            StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)
        Logger.newLogger(this).logInfo { Logger.formatError(exception) }
        throw exception
      }
      Thread.sleep(10)
    }
  }

  /**
   * The stopwatch starts once and is never reset, so timeout covers all attempts, each one-second
   * pause between them and the MTU exchange together.
   */
  fun connect(timeout: Int) {
    val stopWatch = Stopwatch()
    stopWatch.start()

    while (true) {
      // Reset before each attempt so the loop below waits for a new callback, not the previous
      // attempt's retry state.
      _state = ConnectionState.STATE_WAITING_CONNECT
      _gatt =
          device.connectGatt(
              context,
              false,
              gattCallback,
              BluetoothDevice.TRANSPORT_LE,
          )

      while (_state == ConnectionState.STATE_WAITING_CONNECT) {
        val elapsed = stopWatch.elapsed()
        if (timeout < elapsed) {
          val exception =
              StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)
          Logger.newLogger(this)
              .logInfo { Logger.formatError(exception) }
          throw exception
        }
        Thread.sleep(10)
      }

      when (_state) {
        ConnectionState.STATE_CONNECTED -> {
          Thread.sleep(100)
          _gatt?.requestMtu(DEFAULT_MTU)
          // Uses the same stopwatch, so only the time left over from connecting remains for the
          // MTU exchange.
          while (_state != ConnectionState.STATE_MTU_CHANGED) {
            val elapsed = stopWatch.elapsed()
            if (timeout < elapsed) {
              _gatt?.close()
              val exception =
                  StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)
              Logger.newLogger(this)
                  .logInfo { Logger.formatError(exception) }
              throw exception
            }
            Thread.sleep(10)
          }
          return
        }
        else -> {
          // Any state but STATE_CONNECTED, usually STATE_RETRY_CONNECT, throws this gatt away
          // fully, because the next connectGatt call creates a separate object.
          _gatt?.disconnect()
          _gatt?.close()
          _gatt = null
          Thread.sleep(1000)
        }
      }
    }
  }

  /**
   * Blocks until the platform reports the bond as BONDED or NONE, with no timeout of its own. The
   * caller pauses its stopwatch around this call.
   */
  private fun waitForBonding(context: Context, device: BluetoothDevice) {
    var bondFailed: Boolean = false
    var bonded: Boolean = false

    val bondStateReceiver =
        object : BroadcastReceiver() {
          override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
              val newState: Int =
                  intent.getIntExtra(
                      BluetoothDevice.EXTRA_BOND_STATE,
                      BluetoothDevice.BOND_NONE,
                  )
              when (newState) {
                BluetoothDevice.BOND_BONDED -> {
                  enabled = true
                  context?.unregisterReceiver(this)
                  bonded = true
                }

              BluetoothDevice.BOND_NONE -> {
                  context?.unregisterReceiver(this)
                  bondFailed = true
                }
              }
            }
          }
        }

    val intentFilter: IntentFilter =
        IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    context.registerReceiver(bondStateReceiver, intentFilter)
    val bondState = device.bondState
    // The bond state is read after the receiver is registered, so a change right after the read is
    // still caught. A final state already reached leaves nothing to wait for.
    if (bondState == BluetoothDevice.BOND_NONE || bondState == BluetoothDevice.BOND_BONDED) {
      // The receiver may have unregistered itself already, had the change come in meanwhile.
      try { context.unregisterReceiver(bondStateReceiver) } catch (e: IllegalArgumentException) {}
      return
    }
    // Loops until the receiver sets a flag: bonded returns normally and bondFailed throws.
    while (!bonded) {
      if (bondFailed) {
        val exception =
            StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.BluetoothLeDeviceIsNotPaired.errorText,
                StarIO10ErrorCode.BluetoothLeDeviceIsNotPaired,
            )
        Logger.newLogger(this)
            .logInfo { Logger.formatError(exception) }
        throw exception
      }
      Thread.sleep(10)
    }
  }

  /**
   * Starts the descriptor-write chain with the first characteristic and waits for
   * onDescriptorWrite to finish it. With an empty list no write starts, so the loop returns only
   * if _state already reads STATE_DESCRIPTION_WRITTEN; otherwise it ends in the timeout exception.
   */
  fun enableCharacteristicNotifications(
    characteristicList: ArrayList<BluetoothGattCharacteristic>,
    device: BluetoothDevice,
    timeout: Int,
  ) {
    val stopwatch = Stopwatch()
    stopwatch.start()
    _notifyCharacteristicList = characteristicList

    if (!_notifyCharacteristicList.isEmpty()) {
      _state = ConnectionState.STATE_CHARACTERISTIC_DISCOVERED
      _notifyListIndex = 0
      val characteristic = _notifyCharacteristicList[0]
      enableNotification(_gatt, characteristic)
    }
    
    while (true) {
      // While the device is bonding, the stopwatch is paused, so time spent pairing does not count
      // toward timeout.
      if (device.bondState == BluetoothDevice.BOND_BONDING) {
        stopwatch.pause()
        waitForBonding(context, device)
        stopwatch.resume()
      }
      when (_state) {
        ConnectionState.STATE_DESCRIPTION_WRITTEN -> return
        ConnectionState.STATE_AUTH_FAIL -> {
          val exception =
              StarIO10IllegalHostDeviceStateException(
                  StarIO10ErrorMessage.BluetoothLeDeviceIsNotPaired.errorText,
                  StarIO10ErrorCode.BluetoothLeDeviceIsNotPaired,
              )
          Logger.newLogger(this)
              .logInfo { Logger.formatError(exception) }
          throw exception
        }
        else -> {}
      }
      if (timeout < stopwatch.elapsed()) {
        val exception =
            StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.errorText)
        Logger.newLogger(this)
            .logInfo { Logger.formatError(exception) }
        throw exception
      }
      Thread.sleep(10)
    }
  }

  /**
   * The local flag makes the stack pass changes to gattCallback, and the descriptor write asks the
   * device to send them. The write completes in onDescriptorWrite.
   */
  private fun enableNotification(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic) {
    gatt?.setCharacteristicNotification(characteristic, true)
    val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID)
    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    gatt?.writeDescriptor(descriptor)
  }


  fun disconnect() {
    try {
      // Read before _state is overwritten. If no connect ever got this far, no disconnect callback
      // is awaited.
      val wasConnected = _state >= ConnectionState.STATE_CONNECTED
      val stopwatch = Stopwatch()
      stopwatch.start()
      // Set before disconnecting so onConnectionStateChange records STATE_DISCONNECTED and not a
      // retry.
      _state = ConnectionState.STATE_WAITING_DISCONNECT
      _gatt?.disconnect()
      // Waits at most about 100 ms for the disconnect callback, then closes anyway.
      while (wasConnected &&
          _state != ConnectionState.STATE_DISCONNECTED &&
          100 >= stopwatch.elapsed()) {
        Thread.sleep(10)
      }
      _gatt?.close()
    } catch (e: Exception) {
    } finally {
      // Runs even when disconnect or close throws, so no gatt or leftover notified bytes carry
      // into the next connection.
      _gatt = null
      _responseQueue.clear()
    }
  }

  /**
   * Status of the latest onCharacteristicWrite, reset to success before each write.
   */
  private var writeStatus = BluetoothGatt.GATT_SUCCESS
  /**
   * Held from the start of a write until its completion callback or the timeout, so at most one
   * write is outstanding.
   */
  private val writeMutex = Mutex()

  fun writeCharacteristic(
    data: List<Byte>,
    characteristic: BluetoothGattCharacteristic,
    writeType: Int,
    timeout: Int,
  ) {
    val stopWatch = Stopwatch()
    stopWatch.start()
    // One stopwatch covers both the wait for the lock and the wait for completion. With timeout
    // 1000, a writer that waited 300 for the lock has 700 left for the write.
    while (!writeMutex.tryLock()) {
      if (timeout < stopWatch.elapsed()) {
        throw Exception()
      }
      Thread.sleep(10)
    }
    writeStatus = BluetoothGatt.GATT_SUCCESS
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // API 33 and later take the bytes and write type directly; older versions must first set
      // them on the characteristic object.
      _gatt?.writeCharacteristic(characteristic, data.toByteArray(), writeType)
    } else {
      characteristic.value = data.toByteArray()
      characteristic.writeType = writeType
      _gatt?.writeCharacteristic(characteristic)
    }
    // The mutex is released by onCharacteristicWrite once the write completes, or here when no
    // completion comes in time (a write the stack refused to start never gets one).
    while (writeMutex.isLocked) {
      if (timeout < stopWatch.elapsed()) {
        writeMutex.unlock()
        throw Exception()
      }
      Thread.sleep(10)
    }
    // A lock timeout, a completion timeout and a failed status all surface as a plain Exception.
    if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
      throw Exception()
    }
    return
  }

  fun verifyCharacteristics(
    characteristicUUIDs: List<UUID>,
    service: BluetoothGattService,
  ) {
    // Every requested UUID must appear among the service's characteristics; duplicates and an
    // empty list pass. The first missing UUID throws before _state is changed.
    characteristicUUIDs.forEach { uuid ->
      var found = false
      service.characteristics.forEach {
        if (uuid == it.uuid) {
          found = true
        }
      }
      if (!found) {
        throw Exception()
      }
    }
    _state = ConnectionState.STATE_CHARACTERISTIC_DISCOVERED
  }
}
