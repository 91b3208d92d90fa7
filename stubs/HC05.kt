// Stand-in for the HC-05 module of the parking-distance device, on Robolectric's Bluetooth shadows
// (Robolectric is the phone here). It is not the real module: it pairs a device under a given name
// with the phone and talks to the app through the one socket that the shadows hand out.
package com.example.irm

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class HC05(name: String?, address: String = "98:D3:31:00:00:05") {
    val device = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    // Robolectric hands out one shared socket for every createRfcommSocketToServiceRecord call,
    // so this is the socket that the app connected (or will connect).
    private val socket: BluetoothSocket
        get() = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    val connected: Boolean get() = socket.isConnected

    /** Sends one line to the app, as the module does for each reading. */
    fun send(line: String) = shadowOf(socket).inputStreamFeeder.run {
        write("$line\n".toByteArray())
        flush()
    }

    /** The bytes that the app wrote since the last call. */
    fun received(): String = shadowOf(socket).outputStreamSink.run { String(readNBytes(available())) }

    /** The module answers the next connect after [millis] ms; the flag turns true then. */
    fun answerAfter(millis: Long) = AtomicBoolean().also { answered ->
        val waiting = socket.also { shadowOf(it).blockConnect() }
        thread { Thread.sleep(millis); answered.set(true); shadowOf(waiting).unblockConnect() }
    }

    /** The module goes out of range: connecting fails and the app's next write throws. */
    fun switchOff() {
        shadowOf(socket).outputStreamSink.close()
        socket.close()
    }

    /** The module is back: the next connect gets a fresh socket. */
    fun switchOn() = ShadowBluetoothDevice.reset()

    companion object {
        /** Makes these the phone's bonded devices. */
        fun pair(vararg modules: HC05) =
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(modules.map { it.device }.toSet())
    }
}
