package app.airplay

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Streaming band-limited resampler: signed 16-bit LE interleaved stereo in, out at a
 * fixed factor, through a polyphase windowed-sinc whose phase is chosen by the
 * fractional output position.
 */
class SincResampler(private val inRate: Int, private val outRate: Int) {

    private val zeroCrossings = 12
    private val phases = 256

    private val filterTable: Array<FloatArray> = Array(phases) { phase ->
        val frac = phase.toDouble() / phases
        val taps = FloatArray(zeroCrossings * 2)
        // Cutoff slightly below the lower of the two Nyquist frequencies.
        val cutoff = minOf(1.0, outRate.toDouble() / inRate) * 0.97
        var sum = 0.0
        for (i in taps.indices) {
            // Tap offsets run from -11 to +12 minus the phase fraction, centring the kernel on the
            // output position.
            val x = (i - zeroCrossings + 1) - frac
            val sinc = if (x == 0.0) 1.0 else {
                val px = Math.PI * cutoff * x
                sin(px) / px
            }
            // Maps the tap span onto 0..1 so the Blackman window tapers to zero at the ends.
            val win = (x + zeroCrossings) / (2.0 * zeroCrossings)   // 0..1 over the tap span
            // Blackman window.
            val w = 0.42 - 0.5 * cos(2.0 * Math.PI * win) + 0.08 * cos(4.0 * Math.PI * win)
            taps[i] = (sinc * cutoff * w).toFloat()
            sum += taps[i]
        }
        // Normalize to unity DC gain.
        for (i in taps.indices) taps[i] = (taps[i] / sum).toFloat()
        taps
    }

    /**
     * Eleven stereo frames of history let the first window of each call reach back into the
     * previous call's input.
     */
    private var history = FloatArray((zeroCrossings - 1) * 2)   // carried across calls
    // Current input position scaled by outRate; it starts zeroCrossings-1 frames in, where
    // the initial silent history ends.
    private var position = (zeroCrossings - 1).toLong() * outRate

    /** Resamples [pcm16]; trailing bytes short of a whole stereo frame are ignored. */
    fun resample(pcm16: ByteArray): ShortArray {
        val inFrames = pcm16.size / 4
        val buf = history.copyOf(history.size + inFrames * 2)
        for (i in 0 until inFrames * 2) {
            // Low byte unsigned, high byte sign-extended, giving a little-endian signed 16-bit
            // sample.
            val s = (pcm16[i * 2].toInt() and 0xff) or (pcm16[i * 2 + 1].toInt() shl 8)
            buf[history.size + i] = s.toShort() / 32768f
        }
        val totalFrames = buf.size / 2

        // Output capacity with a few frames of headroom.
        val out = ShortArray(((totalFrames.toLong() * outRate / inRate + 4) * 2).toInt())
        var outN = 0
        while (true) {
            // position counts in units of 1/outRate input frames; integer division gives the input
            // frame and the remainder the phase.
            val center = (position / outRate).toInt()
            // Stop when the window would read past the buffered input; the rest waits for
            // the next call.
            if (center + zeroCrossings >= totalFrames) break
            // Example 44100 to 48000: each output advances position by 44100 out of 48000 per
            // input frame, about 0.92 input frames.
            val taps = filterTable[(position % outRate * phases / outRate).toInt()]
            val base = center - zeroCrossings + 1   // first input sample the window reads, >= 0
            var accL = 0f
            var accR = 0f
            for (i in taps.indices) {
                val p = (base + i) * 2
                accL += buf[p] * taps[i]
                accR += buf[p + 1] * taps[i]
            }
            // Clamping before scaling keeps filter overshoot from wrapping when cast to Short.
            out[outN++] = (accL.coerceIn(-1f, 1f) * 32767f).roundToInt().toShort()
            out[outN++] = (accR.coerceIn(-1f, 1f) * 32767f).roundToInt().toShort()
            position += inRate
        }

        // Keep only the input frames that later outputs still need.
        val discard = ((position / outRate).toInt() - zeroCrossings + 1).coerceIn(0, totalFrames)
        history = buf.copyOfRange(discard * 2, buf.size)
        position -= discard.toLong() * outRate
        return out.copyOf(outN)
    }
}
