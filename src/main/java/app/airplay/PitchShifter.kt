package app.airplay

import kotlin.math.floor
import kotlin.math.roundToInt

/** Real-time pitch shifting for signed-16-bit interleaved PCM.
 *
 *  Uses linear interpolation. The pitch offset accumulates as drift; each whole
 *  frame of drift is absorbed by reading [HOLD_FRAMES] output frames at a slightly
 *  faster or slower rate.
 *
 *  - 0 cents = passthrough (no changes).
 *  - [pitchCents] is read once per block, so it can be changed from another
 *    thread while audio is playing. */
class PitchShifter(private val channels: Int = 2) {

    /** Current pitch offset in cents. Read on the audio-thread every block. */
    @Volatile var pitchCents: Double = 0.0

    /** Net number of one-frame adjustments applied since construction — diagnostic. */
    @Volatile var shiftCount: Long = 0L
        private set

    private val frameBytes = channels * 2

    // Linear input resampler state
    private var readPos = 0.0                 // frame index into the input; -1 is the stashed frame
    private var step: Double = 1.0            // current input frames per output frame
    private var holdCount: Int = 0            // frames left to run at stretch speed
    private var drift = 0.0                   // accumulated fractional jumps
    private var lastFrame: ShortArray? = null // tail frame from previous block

    /** Runs `pcm` through the resampler and returns the result. */
    fun process(pcm: ByteArray): ByteArray {
        val inFrames = pcm.size / frameBytes
        if (inFrames == 0) return pcm

        val cents = pitchCents.coerceIn(-MAX_CENTS, MAX_CENTS)
        // Passthrough waits until no stretch is running, so a shift is never cut off partway.
        if (cents == 0.0 && holdCount == 0) {
            if (lastFrame == null) return pcm
            // The stashed frame is still due: emit it ahead of this block and
            // return to passthrough.
            if (readPos == -1.0) {
                val flushed = ByteArray(frameBytes + pcm.size)
                writeFrame(flushed, 0, lastFrame!!)
                pcm.copyInto(flushed, frameBytes)
                lastFrame = null
                readPos = 0.0
                return flushed
            }
        }

        // Two extra frames give room for a slower step, which produces more output frames than
        // input frames.
        val needed = (inFrames + 2) * frameBytes
        val out = ByteArray(needed)
        var w = 0
        val stashed = lastFrame

        while (true) {
            val i0 = floor(readPos).toInt()
            // Stops once the next frame is missing; the last input frame is kept as lastFrame for
            // the next block.
            if (i0 + 1 >= inFrames) break
            val f = readPos - i0
            for (c in 0 until channels) {
                val a = sampleAt(stashed, pcm, i0, c)
                val interpolated = if (f == 0.0) a else {
                    val b = sampleAt(stashed, pcm, i0 + 1, c)
                    (a * (1.0 - f) + b * f).roundToInt()
                }
                val clipped = interpolated.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                out[w++] = clipped.toByte()
                out[w++] = (clipped shr 8).toByte()
            }

            readPos += step

            // Snapping to a whole frame after a stretch keeps reads on sample points, so
            // passthrough needs no interpolation.
            if (holdCount > 0 && --holdCount == 0) {
                readPos = readPos.roundToInt().toDouble()
                step = 1.0
            }

            if (holdCount == 0) {
                // Drift grows by cents/1e6 per output frame, so at 200 cents a shift starts every
                // 5000 frames.
                drift += cents / 1_000_000.0
                if (drift >= 1.0) {
                    drift -= 1.0
                    // 32 frames at a step of 1 + 1/32 move one extra input frame; 0.96875 moves
                    // one frame fewer.
                    step = 1.03125
                    holdCount = HOLD_FRAMES
                    shiftCount++
                } else if (drift <= -1.0) {
                    drift += 1.0
                    step = 0.96875
                    holdCount = HOLD_FRAMES
                    shiftCount--
                }
            }
        }

        // Makes readPos relative to the next block; a value of -1 or above points at the stashed
        // frame.
        readPos -= inFrames
        val carry = ShortArray(channels)
        for (c in 0 until channels) {
            carry[c] = readSample(pcm, inFrames - 1, c).toShort()
        }
        lastFrame = carry
        return out.copyOf(w)
    }

    private fun writeFrame(out: ByteArray, offset: Int, frame: ShortArray) {
        for (c in 0 until channels) {
            val s = frame[c].toInt()
            out[offset + c * 2] = s.toByte()
            out[offset + c * 2 + 1] = (s shr 8).toByte()
        }
    }

    private inline fun sampleAt(stashed: ShortArray?, pcm: ByteArray, frame: Int, c: Int): Int =
        if (frame < 0) (stashed?.get(c)?.toInt() ?: readSample(pcm, 0, c)) else readSample(pcm, frame, c)

    private fun readSample(pcm: ByteArray, frame: Int, c: Int): Int {
        val idx = frame * frameBytes + c * 2
        // Little-endian: the low byte is masked and the high byte keeps its sign, giving a signed
        // 16-bit value.
        return (pcm[idx].toInt() and 0xFF) or (pcm[idx + 1].toInt() shl 8)
    }

    companion object {
        const val MAX_CENTS = 200.0
        const val HOLD_FRAMES = 32
    }
}
