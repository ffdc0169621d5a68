/*
 * Produces 64-bit NTP-format timestamps from the monotonic elapsed-realtime clock and builds a
 * fixed 128-byte packet.
 */
package app.airplay

import android.os.SystemClock

object NtpClock {
    private const val NTP_EPOCH_OFFSET = 2208988800L
    /**
     * Captured when the object is first initialized, so timestamps count seconds from that moment
     * plus the epoch offset, not wall-clock time.
     */
    private val bootNanos = SystemClock.elapsedRealtimeNanos()

    private fun elapsedNanos(): Long = SystemClock.elapsedRealtimeNanos() - bootNanos

    fun ntpTimestamp(): Long {
        val nanos = elapsedNanos()
        val sec = nanos / 1_000_000_000L + NTP_EPOCH_OFFSET
        // Fraction of a second scaled to 32 bits: 500,000,000 ns gives 2^31.
        val frac = (nanos % 1_000_000_000L shl 32) / 1_000_000_000L
        return (sec shl 32) or (frac and 0xFFFFFFFF)
    }

    fun createPacket(): ByteArray {
        val packet = ByteArray(128)
        packet[4] = 2
        packet[6] = 30
        return packet
    }
}
