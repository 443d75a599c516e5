/*
 * Keeps a process-wide list of raw ports so that at most one registered port exists per device at
 * a time. openPort builds a port through PortFactory, then polls from a background coroutine until
 * no registered port reports isSameDevice with it, and adds it under the shared lock. Only after
 * that does it open the port with whatever remains of the timeout. A failed open unregisters the
 * port again. Callers release a port through one of the removePort overloads, which all reach the
 * same list.
 */
package com.starmicronics.stario10.internal

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.rawport.PortFactory
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.RawPortTarget
import com.starmicronics.stario10.internal.settingdeviceport.SettingDevicePort
import com.starmicronics.stario10.internal.util.Stopwatch
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PortRegistry {
    companion object {
        /**
         * Shared by every openPort caller; it is read and changed only while lock is held.
         */
        private val ports = mutableListOf<RawPort>()
        private val lock = ReentrantLock()

        fun openPort(interfaceType: InterfaceType,
                     identifier: String,
                     timeout: Int, context: Context,
                     targetType: RawPortTarget = RawPortTarget.Print,
                     subIdentifiers: List<String>? = null): RawPort {

            // LAN requests get a floor of 1000: a timeout of 300 becomes 1000, while 5000 stays
            // 5000. Other interfaces keep the given value.
            var requestTimeout = timeout
            if (interfaceType == InterfaceType.Lan) {
                if (timeout < 1000) {
                    requestTimeout = 1000
                }
            }

            // Started before the port is created, so port creation, waiting for registration and
            // the open all draw on one time budget.
            val stopwatch = Stopwatch()
            stopwatch.start()

            val port = PortFactory.create(interfaceType, identifier, context, targetType, subIdentifiers)

            // Written by the coroutine and read by this thread only after the job is no longer
            // active.
            var taskException: Exception? = null
            val job = SupervisorJob()
            val taskScope = CoroutineScope(Dispatchers.Default + job)
            // Registers the port once no matching port is held, within the timeout.
            taskScope.launch {
                try {
                    while (true) {
                        // The check and the add happen in one lock hold, so two callers cannot
                        // both register the same device.
                        val registered = lock.withLock {
                            if (matchesRegisteredPort(port)) {
                                false
                            } else {
                                ports.add(port)
                            }
                        }
                        if (registered) {
                            break
                        }
                        // A device that stays registered by another port makes this throw once the
                        // budget runs out. The exception is carried back through taskException.
                        if (stopwatch.elapsed() >= requestTimeout) {
                            throw TimeoutException(StarIO10ErrorMessage.RequestTimedOut.errorText)
                        }
                        delay(10)
                    }
                } catch (exception: Exception) {
                    taskException = exception
                } finally {
                    job.complete()
                }
            }

            // Wait until the registration task has finished.
            while (job.isActive) {
                // This blocks the calling thread. job.complete() in the finally ends the wait
                // whether registration succeeded, timed out or threw.
                Thread.sleep(10)
            }

            if (taskException != null) {
                throw taskException as Exception
            }

            try {
                // Passes the remaining budget: with 1000 requested and 250 already elapsed, open
                // gets 750.
                port.open(requestTimeout - stopwatch.elapsed().toInt())
            } catch (exception: Exception) {
                // Unregisters on failure so that a later openPort for the same device is not
                // blocked by this port.
                removePort(port)
                throw exception
            }

            return port
        }

        // Compares against every registered port.
        private fun matchesRegisteredPort(port: RawPort): Boolean {
            for (entry in ports) {
                if (entry.isSameDevice(port)) {
                    return true
                }
            }
            return false
        }

        fun removePort(port: PrinterPort) {
            removePort(port.getRawPort())
        }

        fun removePort(port: SettingDevicePort) {
            removePort(port.rawPort)
        }

        /**
         * Removal uses list equality. A port that is not in the list leaves the list unchanged.
         */
        fun removePort(port: RawPort) {
            lock.withLock {
                ports.remove(port)
            }
        }
    }
}
