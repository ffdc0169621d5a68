package app.airplay

/**
 * What a playback grant resets after: every [HOUR], or per [SESSION].
 * [analyticsName] is the period's name as reported to analytics.
 */
enum class ResetPeriod(val analyticsName: String) {
    /**
     * analyticsName strings are what analytics receives; renaming them changes reported data.
     */
    HOUR("hour"),
    SESSION("session"),
    ;

    companion object {
        /**
         * A true flag means per-session reset, otherwise hourly.
         */
        fun fromSessionFlag(sessionFlag: Boolean): ResetPeriod = if (sessionFlag) SESSION else HOUR
    }
}
