/*
 * Builds a one-second test signal at 44.1 kHz. It is a sine whose frequency rises exponentially
 * from LOW_FREQ to HIGH_FREQ, a ratio of 12, faded in and out at each end. The signal is returned
 * as doubles or as clamped 16-bit PCM.
 */
package app.airplay

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

object SweepGenerator {
    const val SAMPLE_RATE = 44_100
    const val START_PERIOD = 1.0
    const val LOW_FREQ = 500.0
    const val HIGH_FREQ = 6_000.0

    // Length in seconds of the fade at each end of the sweep.
    private const val FADE_SECONDS = 0.01
    // Keep peaks below full scale.
    private const val PEAK_AMPLITUDE = 0.9

    /**
     * Equal to SAMPLE_RATE, so the window always holds one second of samples; this matches
     * START_PERIOD only while that stays 1.0.
     */
    val SAMPLE_COUNT: Int = SAMPLE_RATE

    // Exponential sine sweep from LOW_FREQ to HIGH_FREQ over START_PERIOD seconds,
    // with raised-cosine fades at both ends.
    fun generateWindow(): DoubleArray {
        val sampleCount = SAMPLE_COUNT
        val samples = DoubleArray(sampleCount)
        val exponentialRange = HIGH_FREQ / LOW_FREQ
        val periodSec = START_PERIOD
        // 441 samples at 44.1 kHz.
        val fadeSamples = (SAMPLE_RATE * FADE_SECONDS).toInt()
        for (index in 0 until sampleCount) {
            // Phase is the integral of LOW_FREQ times the ratio raised to t over the period, so it
            // starts at zero and the frequency reaches HIGH_FREQ at the period's end.
            var sample = PEAK_AMPLITUDE *
                sin(
                    2 * PI * LOW_FREQ * periodSec / ln(exponentialRange) *
                        (exponentialRange.pow(index.toDouble() / SAMPLE_RATE / periodSec) - 1.0),
                )
            if (index < fadeSamples) {
                sample *= 0.5 * (1.0 - cos(PI * index / fadeSamples))
            } else if (index >= sampleCount - fadeSamples) {
                // Mirrors the fade-in, so the last sample, index 44,099, is scaled by zero.
                sample *= 0.5 * (1.0 - cos(PI * (sampleCount - 1 - index) / fadeSamples))
            }
            samples[index] = sample
        }
        return samples
    }

    fun generatePcm(): ShortArray {
        val window = generateWindow()
        return ShortArray(window.size) { index ->
            (window[index] * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
    }
}
