package app.airplay

/**
 * Maps sample positions to presentation times.
 *
 * Each pushed packet records the time at which its first sample should play. Frames are read
 * off in order, and a frame's time is the due time of the packet covering it plus the offset
 * of the frame within that packet.
 */
class SampleClock(
    private val sampleRate: Int,
    private val samplesPerFrame: Int,
) {
    private val queue = ArrayDeque<TimedSample>()
    private var samplesPushed = 0L
    private var framesRead = 0L

    /** Queues a packet of [frames] that should start playing at [dueMs]. */
    fun push(frames: Int, dueMs: Double) {
        // The entry records the running sample count before this packet, i.e. the index of its
        // first sample.
        queue.addLast(TimedSample(samplesPushed, dueMs))
        samplesPushed += frames
        // Bound the queue; the oldest entries go first.
        while (queue.size > MAX_QUEUE_SIZE) queue.removeFirst()
    }

    /** Time at which the next frame should start, or [Double.NaN] if nothing has been pushed. */
    fun currentTimeMs(): Double {
        // Each call consumes one frame, so calls must match the frames actually played, in order.
        val first = framesRead * samplesPerFrame
        framesRead++

        // Drop packets whose successor already starts at or before this frame.
        while (queue.size > 1 && queue[1].firstSample <= first) queue.removeFirst()
        val entry = queue.firstOrNull() ?: return Double.NaN
        // Example at 48000 Hz, 960 samples per frame: frame 3 starts at sample 2880; with an entry
        // at sample 1920 due at 100 ms it plays at 120 ms.
        return entry.dueMs + (first - entry.firstSample) * 1000.0 / sampleRate
    }

    private class TimedSample(val firstSample: Long, val dueMs: Double)

    private companion object {
        /** Maximum number of queued packet entries. */
        const val MAX_QUEUE_SIZE = 512
    }
}
