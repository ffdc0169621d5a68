package app.airplay

import kotlin.math.roundToInt

object VolumeLimits {
    const val MIN_LEVEL = 0.08f
    const val MAX_LEVEL = 0.30f
    const val FALLBACK_LEVEL = 0.20f

    // Null when the level already lies within range, otherwise the fallback level.
    fun levelOrNull(linearLevel: Float): Float? =
        if (linearLevel in MIN_LEVEL..MAX_LEVEL) null else FALLBACK_LEVEL

    /**
     * Clamps to 0..1 first, so 1.2 gives 100 and 0.205 gives 21.
     */
    fun toPercent(linearLevel: Float): Int =
        (linearLevel.coerceIn(0.0f, 1.0f) * 100).roundToInt()
}
