package app.airplay

/**
 * Estimates the drift rate between two clocks from per-event offset samples.
 *
 * After a warmup period, samples are grouped into fixed-length windows and the
 * largest offset (tLocal - tPeer) seen in each window is kept, together with its
 * time. The drift is read between the FIRST completed window's peak and the peak
 * of the most recently completed window after it:
 *
 *   drift = (peak_later_delta - peak_first_delta) / (laterTime - firstTime)
 *
 * Self-contained: the caller provides the clock and calls [addSample] per event.
 * Returns null until enough windows have data.
 */
class SlopeTracker(
    private val warmupMs: Double = 30_000.0,  // discard startup transient
    private val windowMs: Double = 60_000.0
) {
    private var t0 = Double.NaN
    private var wFirst: Sample? = null
    private var wMid: Sample? = null  // most recently completed window after the first
    private var wLast: Sample? = null  // current window being filled

    @Synchronized
    fun addSample(tLocal: Double, tPeer: Double) {
        if (t0.isNaN()) t0 = tPeer
        if (tPeer - t0 < warmupMs) return   // skip warmup transient
        
        // A window opens at the first post-warmup sample time, and it is reused while samples are
        // under windowMs from its start. With 60000 ms windows, samples at 30000 and 89999 share
        // one window and 90000 opens the next.
        val w = if (wLast != null && tPeer - wLast!!.startMs < windowMs) wLast!! else Sample(tPeer)
        if (w !== wLast) {
            // the window being replaced becomes the first or the latest completed one
            wLast?.let { if (wFirst == null) wFirst = it else wMid = it }
            wLast = w
        }
        val delta = tLocal - tPeer
        if (delta > w.bestDelta) { w.bestDelta = delta; w.bestT = tPeer }
    }

    @Synchronized
    fun spanMs(): Double? {
        val f = wFirst ?: return null
        val m = wMid ?: return null
        // This is null until two windows have closed after warmup, and also when their peak times
        // do not increase.
        return if (m.bestT - f.bestT > 0) m.bestT - f.bestT else null
    }

    @Synchronized
    fun rate(): Double? {
        val f = wFirst ?: return null
        val m = wMid ?: return null
        val dt = m.bestT - f.bestT
        if (dt <= 0) return null
        val drift = (m.bestDelta - f.bestDelta) / dt  // ms/ms = ratio
        // Example: a peak delta that rises 0.06 ms over 60000 ms gives 1e-6, which is 1 ppm.
        return drift * 1_000_000.0 // ratio → ≈ppm
    }

    private class Sample(val startMs: Double) {
        var bestDelta = Double.NEGATIVE_INFINITY
        var bestT = 0.0
    }
}
