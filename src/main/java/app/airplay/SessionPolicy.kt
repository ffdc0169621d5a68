package app.airplay

/**
 * Session rules: [isActive] and [remainingMs] are pure functions of the pass
 * and the current time.
 */
internal object SessionPolicy {
    /** The local display allowance. */
    const val MS = 900_000L

    /**
     * Clock drift tolerance: up to a minute backwards from the last activity still counts.
     */
    private const val GRACE_MS = 60_000L

    /**
     * Unlimited passes start their clock immediately; others wait for startIfNeeded.
     */
    fun grant(nowMs: Long, unlimited: Boolean = false) =
        SessionPass(nowMs, nowMs, if (unlimited) nowMs else 0L)

    /** Starts the allowance clock at the first actual play. */
    fun startIfNeeded(pass: SessionPass, nowMs: Long): SessionPass =
        if (pass.startedAtMs > 0) pass else pass.copy(startedAtMs = nowMs)

    /**
     * maxOf keeps lastActiveMs from moving backwards when an older time arrives.
     */
    fun touch(pass: SessionPass, nowMs: Long) = pass.copy(lastActiveMs = maxOf(pass.lastActiveMs, nowMs))

    /** When the local allowance runs out; falls back to the grant moment while
     *  [SessionPass.startedAtMs] is still zero. */
    fun deadlineMs(pass: SessionPass, allowanceMs: Long): Long =
        (if (pass.startedAtMs > 0) pass.startedAtMs else pass.grantedAtMs) + allowanceMs

    /** Fails closed on clock-implausible input: a [nowMs] more than a minute
     *  before the last active moment is never active. An [unlimited] pass is
     *  otherwise always active; [capMs], when positive, limits the time since
     *  the grant. */
    fun isActive(pass: SessionPass?, nowMs: Long, unlimited: Boolean, allowanceMs: Long, capMs: Long = 0L): Boolean {
        if (pass == null) return false
        // Checked before unlimited, so even unlimited passes fail on a clock jump back.
        if (nowMs < pass.lastActiveMs - GRACE_MS) return false
        if (unlimited) return true
        if (capMs > 0 && nowMs - pass.grantedAtMs > capMs) return false
        return nowMs <= deadlineMs(pass, allowanceMs)
    }

    fun remainingMs(pass: SessionPass?, nowMs: Long, allowanceMs: Long, capMs: Long = 0L): Long {
        // Uses unlimited = false, so an unlimited pass still reports a finite remainder.
        if (pass == null || !isActive(pass, nowMs, unlimited = false, allowanceMs, capMs)) return 0L
        val allowanceRemaining = deadlineMs(pass, allowanceMs) - nowMs
        // Without a cap the allowance itself stands in, so it never becomes the smaller term.
        val capRemaining = if (capMs > 0) capMs - (nowMs - pass.grantedAtMs) else allowanceMs
        // Example: started at 0, allowance 900000, cap 600000, now 500000 gives min(400000,
        // 100000) = 100000.
        return minOf(allowanceRemaining, capRemaining).coerceIn(0, allowanceMs)
    }
}
