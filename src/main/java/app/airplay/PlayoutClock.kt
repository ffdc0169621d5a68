package app.airplay

/**
 * Tracks the playout RTP timestamp using actual device timing.
 *
 * Each call to [advance] moves the sample count forward by samplesPerFrame,
 * or by more when the time since the previous call shows a long stall, so
 * the RTP timestamp follows the real elapsed time.
 *
 * The first advance() only records the time and returns the current
 * sample count.
 */
class PlayoutClock(private val sampleRate: Int, private val samplesPerFrame: Int) {
    private var sampleCount = 0L
    /**
     * NaN marks that advance() has not yet been called.
     */
    private var lastTimeMs = Double.NaN
    /**
     * 352 samples at 44100 Hz gives about 7.98 ms per frame.
     */
    private val frameDurationMs = samplesPerFrame * 1000.0 / sampleRate // ms per frame

    /**
     * Gaps longer than this many frames are treated as dropouts: the sample
     * count is advanced by the missed frames as well, so the RTP timestamp
     * stays in sync with wall-clock time. Shorter gaps are treated as normal
     * jitter and advance the timestamp by a single frame.
     */
    companion object {
        const val MAX_GAP_FRAMES = 3
    }

    /** Total frames the clock accounted for beyond a single frame per advance.
     *  Non-zero values indicate long stalls that were treated as dropouts
     *  (the clock absorbed the real elapsed time instead of ticking one
     *  frame at a time). */
    var skippedFrames = 0L
        private set

    /**
     * Advances the playout clock with the current monotonic timestamp.
     *
     * If the gap since the last call exceeds [MAX_GAP_FRAMES], it is treated
     * as a dropout and the clock advances by the real duration instead of a
     * single frame. This keeps the RTP timestamp aligned with wall-clock time
     * so remote renderers stay in sync.
     *
     * Returns the RTP timestamp for this playout moment.
     */
    fun advance(nowMs: Double): Long {
        if (lastTimeMs.isNaN()) {
            lastTimeMs = nowMs
            return sampleCount
        }

        val expectedNext = lastTimeMs + frameDurationMs
        // Counts whole frames late beyond the expected next tick; the cast truncates toward zero,
        // so early or on-time calls give 0 or below.
        val gapFrames = ((nowMs - expectedNext) / frameDurationMs).toLong()
        // A gap of 3 frames or fewer still advances one frame, so small jitter never moves the
        // timestamp twice.
        val framesToAdvance = if (gapFrames > MAX_GAP_FRAMES) {
            // Long stall — treat as dropout, keep timestamp in sync
            skippedFrames += gapFrames
            // The regular frame plus the missed ones; a gap of 5 frames advances 6 frames, which
            // is 6 * 352 = 2112 samples at 352 samples per frame.
            1L + gapFrames
        } else 1L

        sampleCount += framesToAdvance * samplesPerFrame
        lastTimeMs = nowMs
        return sampleCount
    }

    /**
     * Returns the estimated RTP timestamp at [nowMs] without advancing,
     * or null before the first [advance].
     */
    fun estimatePosition(nowMs: Double): Long? {
        if (lastTimeMs.isNaN()) return null
        // Counts elapsed samples, not frames: 10 ms at 44100 Hz is 441 samples added to the last
        // sample count.
        val elapsedSamples = ((nowMs - lastTimeMs) * sampleRate / 1000.0)
        return sampleCount + Math.round(elapsedSamples)
    }
}
