package app.airplay

import kotlin.math.PI
import kotlin.math.sin

/**
 * Builds a short audible test tone: a beep pulsing on and off four times a
 * second, rather than one continuous beep.
 *
 * The output is interleaved stereo 16-bit little-endian PCM
 * ([L0,R0,L1,R1,...]).
 */
object ToneGenerator {
    /**
     * [durationSecs] of a quarter-amplitude 1 kHz sine, the same value written
     * to both stereo channels, on for the first 0.15 s of every quarter-second
     * and silent for the rest.
     */
    fun renderTone(
        sampleRate: Int,
        durationSecs: Double = 1.4,
    ): ByteArray {
        val totalFrames = (sampleRate * durationSecs).toInt()
        // Quarter of full scale leaves headroom; peaks stay within 16-bit range.
        val amplitude = Short.MAX_VALUE * 0.25
        val bytes = ByteArray(totalFrames * 4)

        // Integer division, so at 44100 Hz a period is 11025 frames and beeps 6615 frames.
        val periodFrames = sampleRate / 4 // four beeps per second
        val onFrames = (sampleRate * 0.15).toInt() // each beep on for 0.15 s of its 0.25 s period

        for (f in 0 until totalFrames) {
            val pos = f % periodFrames
            val sample = if (pos < onFrames) {
                (amplitude * sin(2.0 * PI * 1000.0 * f / sampleRate)).toInt()
            } else {
                0
            }
            // Low byte first (little-endian); the same two bytes go to left and right.
            val lo = (sample and 0xFF).toByte()
            val hi = ((sample shr 8) and 0xFF).toByte()
            val idx = f * 4
            bytes[idx] = lo
            bytes[idx + 1] = hi
            bytes[idx + 2] = lo
            bytes[idx + 3] = hi
        }
        return bytes
    }
}
