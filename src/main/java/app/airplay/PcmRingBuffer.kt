package app.airplay

import kotlin.collections.ArrayDeque
import kotlin.math.roundToLong

/**
 * A ring buffer of recent audio (interleaved stereo 16-bit little endian),
 * stored as averaged mono floats at [captureRate]/[SAMPLES_PER_FRAME] frames per
 * second. Every append records how many frames had been written at which time,
 * so audio can later be read back by timestamp.
 */
class PcmRingBuffer(
    captureRate: Int = 44100,
    private val seconds: Int = 12,
) {
    companion object {
        /**
         * Four interleaved stereo frames average into one stored mono float, so 44100 Hz stores
         * 11025 frames a second.
         */
        const val SAMPLES_PER_FRAME = 4 // stereo input frames averaged into each stored frame
        private const val WINDOW_MS = 10_000.0
    }

    val framesPerSecond: Int = captureRate / SAMPLES_PER_FRAME
    private val ring = FloatArray(framesPerSecond * seconds)
    private var writeFrame = 0L

    private class Mark(val endSample: Long, val atMs: Double)
    private val marks = ArrayDeque<Mark>() // shrinks to last ~window on every insert

    private var accumulator = 0.0
    private var accumulatorCount = 0

    @Synchronized
    fun append(bytes: ByteArray, nowMs: Double) {
        var i = 0
        while (i + 3 < bytes.size) {
            // Low byte masked, high byte left signed, so the value is a signed 16-bit sample.
            val l = (bytes[i].toInt() and 0xFF) or (bytes[i + 1].toInt() shl 8)
            val r = (bytes[i + 2].toInt() and 0xFF) or (bytes[i + 3].toInt() shl 8)
            // Sum of both channels over 65536 maps a full-scale frame to roughly -1..1.
            accumulator += (l + r) / 65536.0
            accumulatorCount++
            if (accumulatorCount == SAMPLES_PER_FRAME) {
                // Leftover partial frames stay in the accumulator for the next append.
                ring[(writeFrame % ring.size).toInt()] =
                    (accumulator / SAMPLES_PER_FRAME).toFloat()
                writeFrame++
                accumulator = 0.0
                accumulatorCount = 0
            }
            i += 4
        }
        // The mark records frames written when this chunk arrived, pairing a frame count with a
        // clock time.
        marks.addLast(Mark(writeFrame, nowMs))
        // At least one mark is always kept so a start time can still be derived.
        while (marks.size > 1 && nowMs - marks.first().atMs > WINDOW_MS) marks.removeFirst()
    }

    /** [count] frames starting at the one that played at [atMs], or null when they are not in the buffer. */
    @Synchronized
    fun readAligned(atMs: Double, count: Int): DoubleArray? {
        // Earliest implied start across marks; null before any append.
        val startMs = earliestStartMs() ?: return null
        val firstFrame = (
            (atMs - startMs) * framesPerSecond / 1000.0
            ).roundToLong()
        // Rejects frames already overwritten, frames not yet written, and times before the start.
        if (firstFrame < writeFrame - ring.size || firstFrame + count > writeFrame ||
            firstFrame < 0
        ) {
            return null
        }
        return DoubleArray(count) { i -> ring[((firstFrame + i) % ring.size).toInt()].toDouble() }
    }

    @Synchronized
    fun earliestStartMs(): Double? = marks.minOfOrNull { it.atMs - it.endSample * 1000.0 / framesPerSecond }
}
