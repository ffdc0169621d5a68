/*
 * Runs a background UDP responder for timing queries. start binds a socket on a free port and
 * launches a daemon thread that loops on receive, reads each request's transmit timestamp and
 * replies with 32 bytes stamped with the current NtpClock time. The socket field is the shared
 * state: stop closes it, which ends the loop, and port reads 0 until start has run.
 */
package app.airplay

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import java.nio.ByteBuffer

/**
 * Responds to NTP-style timing requests over UDP.
 */
class NtpTimingServer {

    companion object {
        private const val TAG = "NtpTimingServer"
    }

    /**
     * Non-null only between start and stop; the receive loop exits once this socket is closed.
     */
    private var socket: DatagramSocket? = null
    private var thread: Thread? = null
    /**
     * Written only by the receive thread and used only to throttle logging.
     */
    private var receivedCount = 0

    /**
     * The socket binds to a system-chosen port, so callers read this after start to learn where to
     * send queries.
     */
    val port: Int
        get() = socket?.localPort ?: 0

    @Throws(SocketException::class)
    fun start() {
        // Repeat calls do nothing while a socket is open, so one instance runs at most one thread.
        if (socket != null) return

        val sock = DatagramSocket()
        socket = sock
        thread = Thread {
            // Requests longer than 64 bytes are cut off here, but only the first 32 are read.
            val buf = ByteArray(64)
            val packet = DatagramPacket(buf, buf.size)

            while (!sock.isClosed) {
                try {
                    sock.receive(packet)
                    // Too short to reach the timestamp at offset 24, so no reply is sent.
                    if (packet.length < 32) continue

                    val data = packet.data
                    val byteBuffer = ByteBuffer.wrap(data, 0, packet.length)
                    val cmd = byteBuffer.get()
                    // Skip the fields up to the sender's transmit timestamp
                    byteBuffer.get()
                    byteBuffer.short
                    byteBuffer.int
                    byteBuffer.long
                    byteBuffer.long
                    // After 1+1+2+4+8+8 = 24 bytes, these ints are the sender's transmit seconds
                    // and fraction, echoed back as the reply's origin.
                    val ntpSec = byteBuffer.int
                    val ntpFrac = byteBuffer.int

                    receivedCount++
                    if (receivedCount <= 3 || receivedCount % 50 == 0) {
                        // Logs queries 1, 2 and 3, then every 50th (50, 100, ...).
                        Log.d(TAG, "timing query #$receivedCount from ${packet.address.hostAddress}:${packet.port}")
                    }

                    val ntpNow = NtpClock.ntpTimestamp()
                    // The high 32 bits are seconds and the low 32 are the fraction:
                    // 0x0000000280000000 gives seconds 2 and fraction 0x80000000.
                    val ntpNowSec = (ntpNow ushr 32).toInt()
                    val ntpNowFrac = ntpNow.toInt()

                    // Layout: 8 header bytes ending in a zero int, then the echoed request
                    // timestamp, then the current time twice as receive and transmit.
                    val bb = ByteBuffer.allocate(32)
                    bb.put(cmd)
                    bb.put(0xD3.toByte())
                    bb.putShort(7)
                    bb.putInt(0)
                    bb.putInt(ntpSec)
                    bb.putInt(ntpFrac)
                    bb.putInt(ntpNowSec)
                    bb.putInt(ntpNowFrac)
                    bb.putInt(ntpNowSec)
                    bb.putInt(ntpNowFrac)

                    sock.send(DatagramPacket(bb.array(), 32, packet.address, packet.port))
                } catch (e: Exception) {
                    // stop closes the socket, which makes receive throw; this check keeps that
                    // expected exit out of the log.
                    if (!sock.isClosed) {
                        Log.w(TAG, "timing request failed: ${e.message}")
                    }
                }
            }
        }.apply {
            name = TAG
            // A daemon thread does not keep the process alive if stop is never called.
            isDaemon = true
            start()
        }
        Log.d(TAG, "Timing server listening on UDP $port")
    }

    fun stop() {
        try {
            socket?.close()
        } catch (_: Throwable) {
        }
        // Clearing the field lets a later start open a new socket.
        socket = null
        thread = null
    }
}
