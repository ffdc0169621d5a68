package app.airplay

import kotlin.math.roundToInt

/**
 * Per-key delays from latencies:
 * `delay[k] = clamp( round((L + HEADROOM) - latencies[k]), 0, maxDelayFor(k) )`
 * where L is the highest latency. Keys sitting further below the highest latency
 * get a larger delay; the highest one itself gets [HEADROOM]. By default every
 * delay is capped at [DEFAULT_MAX_DELAY].
 */
object DelayCalculator {
    fun computeDelays(
        latencies: Map<String, Double>,
        maxDelayFor: (String) -> Int = { DEFAULT_MAX_DELAY }
    ): Map<String, Int> {
        // Empty input returns early because max() throws on an empty collection.
        if (latencies.isEmpty()) return emptyMap()
        // With latencies 5 and 12, top is 32, giving delays 27 and 20.
        val top = latencies.values.max() + HEADROOM
        // A NaN latency makes roundToInt throw. Ties round up, so 19.5 becomes 20, and negatives
        // clamp to 0.
        return latencies.mapValues { (key, latency) ->
            (top - latency).roundToInt().coerceIn(0, maxDelayFor(key))
        }
    }

    const val HEADROOM = 20.0
    const val DEFAULT_MAX_DELAY = 1000
    const val MAX_DELAY = 3000
}
