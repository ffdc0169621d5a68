package app.airplay

data class ResolvedStreamBudget(
    /** Seconds consumed today. */
    val usedSeconds: Int,
    val rewardSeconds: Int,
    /** The stream-budget day this budget belongs to. */
    val budgetDay: String,
    val allowanceSeconds: Int,
    val economyVersion: Int = 3,
    val reason: BudgetReason,
) {
    /** remaining playable seconds = unused today's allowance + cached rewards */
    val totalSeconds: Int
        get() = (allowanceSeconds - usedSeconds).coerceAtLeast(0) + rewardSeconds
}
