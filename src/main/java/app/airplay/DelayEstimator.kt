package app.airplay

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.log10

/**
 * Estimates the lag between a sent signal and a received copy of it by
 * cross-correlating the two. The correlation is done through the frequency
 * domain (FastFourierTransform) instead of correlating every possible lag
 * value directly.
 */
object DelayEstimator {
    /**
     * Lag in samples at which `received` best matches `sent`, searched from lag
     * 0 up to [maxLag], and how much that best match stands out from the rest.
     *
     * [Result.peakToSidelobeDb] is how many dB the strongest point in the
     * cross-correlation (`peak`) stands above the strongest sidelobe. A guard
     * zone around the peak is left out of the sidelobe search: it reaches from
     * [sidelobeExcluderSamples] samples before the peak to
     * max([sidelobeExcluderSamples], [correlateAround]) samples after it.
     */
    fun estimateDelay(
        sent: DoubleArray,
        received: DoubleArray,
        maxLag: Int,
        sidelobeExcluderSamples: Int = 240,
        correlateAround: Int = sidelobeExcluderSamples,
    ): Result {
        // Correlation index i is the lag of received behind sent; lags past the padded length wrap
        // around circularly.
        val cross = crossCorrelate(sent, received)
        val epsilon = 1e-12
        // Clamped so a maxLag beyond the transform length cannot index past the array.
        val maxLagSamples = maxLag.coerceAtMost(cross.size - 1)

        // Find the biggest (most magnitude) thing in the cross-correlation from lag 0
        // to the largest lag searched, either direction doesn't matter
        var bestMagnitude = Double.NEGATIVE_INFINITY
        // Stays 0 when every magnitude is equal, so a silent input reports lag 0.
        var bestIndex = 0
        for (i in 0..maxLagSamples) {
            val magnitude = abs(cross[i])
            if (magnitude > bestMagnitude) {
                bestMagnitude = magnitude
                bestIndex = i
            }
        }

        // If it was negative, flip it so the interpolation below sees a maximum
        val sign = if (cross[bestIndex] < 0.0) -1.0 else 1.0
        var subsampleLag = bestIndex.toDouble()
        // Interpolation needs a neighbour on both sides inside the searched range; peaks at either
        // edge keep the whole-sample lag.
        if (bestIndex in 1 until maxLagSamples) {
            val prev = sign * cross[bestIndex - 1]
            val peak = sign * cross[bestIndex]
            val next = sign * cross[bestIndex + 1]
            // Parabolic interpolation of the peak from its two neighbours
            val denom = prev - 2.0 * peak + next
            // A flat top (denominator near zero) would divide by almost nothing, so the integer
            // lag is kept. Example: prev 0.5, peak 1, next 0.7 gives denom -0.8 and shift -0.125,
            // so lag 9.875 for index 10.
            if (abs(denom) > epsilon) {
                subsampleLag += 0.5 * (prev - next) / denom
            }
        }

        // Strongest sidelobe outside the guard zone around the peak
        var bestSidelobe = epsilon
        // The guard reaches further after the peak than before it when correlateAround is larger.
        val excludeHalfWidth = maxOf(sidelobeExcluderSamples, correlateAround)
        for (i in 0..maxLagSamples) {
            val offset = i - bestIndex
            // Offsets from -sidelobeExcluderSamples to excludeHalfWidth, ends included, are
            // skipped.
            if (offset in -sidelobeExcluderSamples..excludeHalfWidth) continue
            bestSidelobe = maxOf(bestSidelobe, abs(cross[i]))
        }
        // Peak-to-sidelobe ratio in decibels
        val peakToSidelobeDb = 20.0 * log10(bestMagnitude.coerceAtLeast(epsilon) / bestSidelobe)

        return Result(subsampleLag, peakToSidelobeDb)
    }

    /**
     * Circularly correlates [b] against [a] over the zero-padded transform
     * length, via pointwise complex multiplication in the frequency domain
     * (B * conj(A), inverse-transformed).
     *
     * Each frequency bin is whitened to unit magnitude (the GCC-PHAT, phase
     * transform, weighting), so only the relative phase of the two signals
     * counts, not how loud either of them is at that frequency.
     */
    fun crossCorrelate(a: DoubleArray, b: DoubleArray): DoubleArray {
        // Padding to at least a.size + b.size keeps wrapped-around products from landing on the
        // searched lags; 1000 + 1000 pads to 2048.
        val n = FastFourierTransform.nextPowerOfTwo(a.size + b.size)
        val aReal = DoubleArray(n)
        val aImag = DoubleArray(n)
        a.copyInto(aReal)

        val bReal = DoubleArray(n)
        val bImag = DoubleArray(n)
        b.copyInto(bReal)
        FastFourierTransform.forward(aReal, aImag)
        FastFourierTransform.forward(bReal, bImag)

        val epsilon = 1e-12
        for (i in 0 until n) {
            // Multiply b by the conjugate of a and keep only the phase (GCC-PHAT)
            val re = bReal[i] * aReal[i] + bImag[i] * aImag[i]
            val im = bImag[i] * aReal[i] - bReal[i] * aImag[i]
            val magnitude = hypot(re, im)
            // Bins with no energy are zeroed instead of divided by a near-zero magnitude.
            if (magnitude > epsilon) {
                bReal[i] = re / magnitude
                bImag[i] = im / magnitude
            } else {
                bReal[i] = 0.0
                bImag[i] = 0.0
            }
        }
        // Flip it back from frequency domain to periodic time domain which is the cross-correlation
        FastFourierTransform.inverse(bReal, bImag)
        // Only the real part is returned; the imaginary part of a correlation of real inputs is
        // discarded.
        return bReal
    }

    data class Result(
        val lagSamples: Double,
        val peakToSidelobeDb: Double,
    )
}
