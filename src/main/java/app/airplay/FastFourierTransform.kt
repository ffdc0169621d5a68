/*
 * Computes a discrete Fourier transform in place on separate real and imaginary arrays whose
 * shared length is a power of two. Both public transforms route into one routine that first
 * reorders elements by bit-reversed index, then runs butterfly passes of doubling span; the
 * inverse flips the twiddle sign and divides by n.
 */
package app.airplay

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * In-place iterative radix-2 complex FFT. Array lengths must be a power of two.
 */
object FastFourierTransform {

    /** Forward transform. [re]/[im] must be the same power-of-two length; transformed in place. */
    fun forward(re: DoubleArray, im: DoubleArray) = transform(re, im, inverse = false)

    /** Inverse transform (includes the 1/n scaling). */
    fun inverse(re: DoubleArray, im: DoubleArray) = transform(re, im, inverse = true)

    /** Smallest power of two >= [n] (n >= 1). */
    fun nextPowerOfTwo(n: Int): Int {
        var p = 1
        while (p < n) p = p shl 1
        return p
    }

    private fun transform(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        val n = re.size
        require(n == im.size) { "re/im size mismatch" }
        // n and (n - 1) clears the lowest set bit, so it is zero only for powers of two; e.g. 8
        // and 7 = 0, 6 and 5 = 4.
        require(n > 0 && n and (n - 1) == 0) { "size must be a power of two, was $n" }

        // Bit-reversal permutation.
        var j = 0
        for (i in 0 until n) {
            if (i < j) {
                val t = re[i]; re[i] = re[j]; re[j] = t
                val u = im[i]; im[i] = im[j]; im[j] = u
            }
            var m = n shr 1
            // Adds 1 to j as a mirrored binary counter, clearing set bits from the top and then
            // setting the first clear one; for n = 8, j runs 0, 4, 2, 6, 1, 5, 3, 7.
            while (m in 1..j) { j -= m; m = m shr 1 }
            j += m
        }

        // Butterfly stages.
        var len = 2
        while (len <= n) {
            val ang = (if (inverse) 2.0 else -2.0) * PI / len
            val wCos = cos(ang)
            val wSin = sin(ang)
            var i = 0
            while (i < n) {
                var curRe = 1.0
                var curIm = 0.0
                val half = len shr 1
                for (k in 0 until half) {
                    val a = i + k
                    val b = a + half
                    val tRe = re[b] * curRe - im[b] * curIm
                    val tIm = re[b] * curIm + im[b] * curRe
                    re[b] = re[a] - tRe
                    im[b] = im[a] - tIm
                    re[a] += tRe
                    im[a] += tIm
                    // Rotates the twiddle by the stage angle each step instead of calling cos and
                    // sin for every k.
                    val nRe = curRe * wCos - curIm * wSin
                    curIm = curRe * wSin + curIm * wCos
                    curRe = nRe
                }
                i += len
            }
            len = len shl 1
        }

        if (inverse) {
            for (idx in 0 until n) {
                re[idx] /= n
                im[idx] /= n
            }
        }
    }
}
