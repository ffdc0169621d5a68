package app.airplay

/**
 * A casting session pass: when it was granted, when it was last active, and
 * when playback started. A [startedAtMs] of `0` means playback hasn't started
 * yet and the allowance isn't ticking.
 */
data class SessionPass(
    val grantedAtMs: Long,
    val lastActiveMs: Long,
    val startedAtMs: Long = 0L,
)
