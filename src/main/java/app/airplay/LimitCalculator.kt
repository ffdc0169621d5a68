package app.airplay

import kotlin.math.roundToInt

/**
 * Per-key limits from levels:
 * `limit[k] = clamp( round((L + HEADROOM) - levels[k]), 0, maxLimitFor(k) )`
 * where L is the highest level. Keys sitting further below the highest level
 * get a larger limit; the highest one itself gets [HEADROOM]. By default every
 * limit is capped at [DEFAULT_LIMIT].
 */
object LimitCalculator {
    fun computeLimits(
        levels: Map<String, Double>,
        maxLimitFor: (String) -> Int = { DEFAULT_LIMIT }
    ): Map<String, Int> {
        if (levels.isEmpty()) return emptyMap()
        // With levels 5 and 12, top is 32, giving limits 27 and 20.
        val top = levels.values.max() + HEADROOM
        return levels.mapValues { (key, level) ->
            (top - level).roundToInt().coerceIn(0, maxLimitFor(key))
        }
    }

    const val HEADROOM = 20.0
    const val DEFAULT_LIMIT = 1000
    const val MAX_LIMIT = 3000
}
