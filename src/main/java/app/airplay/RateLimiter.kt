/*
 * Turns send requests into release times that follow a fixed byte rate. Each call measures how far
 * now is ahead of the ideal start of the new bytes. It keeps the smallest such offset from the
 * last WINDOW_MS, and releases at that offset plus the ideal start. Release times never decrease.
 */
package app.airplay

import kotlin.math.roundToLong

class RateLimiter(private val bytesPerSecond: Int) {
    private class SampleMark(val atMs: Long, val offsetMs: Double)

    private var bytesSent = 0L
    private val history = ArrayDeque<SampleMark>()
    private var lastReleaseMs = Long.MIN_VALUE

    fun nextSendTime(nowMs: Long, byteCount: Int): Long {
        // At 1000 bytes per second with 500 bytes sent, these bytes ideally start 500 ms in.
        val bytesBeforeMs = bytesSent * 1000.0 / bytesPerSecond
        bytesSent += byteCount
        val offsetMs = nowMs - bytesBeforeMs

        // Monotonic deque keeps the minimum offset seen within the last WINDOW_MS at its front.
        while (history.isNotEmpty() && history.last().offsetMs >= offsetMs) {
            history.removeLast()
        }
        history.addLast(SampleMark(nowMs, offsetMs))
        while (nowMs - history.first().atMs > WINDOW_MS) {
            history.removeFirst()
        }

        // If the smallest offset is 100 ms, that example releases at 600 ms.
        val releaseMs = (history.first().offsetMs + bytesBeforeMs).roundToLong()
            .coerceAtLeast(lastReleaseMs)
        lastReleaseMs = releaseMs
        return releaseMs
    }

    companion object {
        const val WINDOW_MS = 10_000L
    }
}
