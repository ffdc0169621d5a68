/*
 * Turns a clock time into a budget-day key and resolves a stored budget record into today's
 * streaming budget. dayKeyFor shifts the time back three hours before taking the ISO date, so
 * 02:30 local on the 5th keys to the 4th. buildPlan compares that key, as today, with the stored
 * day and the install day, so all three must use the same format. Its branches are tested in
 * order, and the first match sets the allowance, the carried-over usage and the reason.
 */
package app.airplay

import java.time.Instant
import java.time.ZoneId

internal object BudgetDayPlanner {
    /**
     * Stored records with a version below this take the LEGACY_MIGRATION branch.
     */
    const val MIN_ECONOMY_VERSION = 3
    const val QUARTER_HOUR_SECONDS = 15 * 60
    const val HOUR_SECONDS = 60 * 60
    const val HALF_HOUR_SECONDS = 30 * 60
    /**
     * Given only when today is the first install day; every other day gets HALF_HOUR_SECONDS.
     */
    const val FULL_ALLOWANCE_SECONDS = 60 * 60

    // The budget day rolls over at 03:00 local time.
    fun dayKeyFor(
        epochMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String =
        Instant.ofEpochMilli(epochMillis)
            .atZone(zone)
            .minusHours(3)
            .toLocalDate()
            .toString()

    fun buildPlan(
        stored: StoredStreamBudget,
        today: String,
        firstInstallDay: String,
    ): ResolvedStreamBudget =
        when {
            // With no record, usage and rewards start at zero; the install day gets 3600 seconds,
            // any later day 1800.
            !stored.exists -> {
                val allowance =
                    if (firstInstallDay == today) FULL_ALLOWANCE_SECONDS else HALF_HOUR_SECONDS
                ResolvedStreamBudget(
                    usedSeconds = 0,
                    rewardSeconds = 0,
                    budgetDay = today,
                    allowanceSeconds = allowance,
                    reason = if (firstInstallDay == today) {
                        BudgetReason.FIRST_INSTALL_INTRO
                    } else {
                        BudgetReason.STORAGE_CLEAR_DAILY_ALLOWANCE
                    },
                )
            }

            // A record from another day is dropped, and the allowance is 1800 seconds even on the
            // install day.
            stored.budgetDay != today ->
                ResolvedStreamBudget(0, 0, today, HALF_HOUR_SECONDS, reason = BudgetReason.DAILY_ROLLOVER)

            // Old usage is clamped into the new allowance, so 2500 used against 1800 becomes 1800;
            // negative rewards become 0.
            stored.economyVersion < MIN_ECONOMY_VERSION -> {
                val allowance =
                    when {
                        firstInstallDay == today -> FULL_ALLOWANCE_SECONDS
                        else -> HALF_HOUR_SECONDS
                    }
                ResolvedStreamBudget(
                    stored.usedSeconds.coerceIn(0, allowance),
                    stored.rewardSeconds.coerceAtLeast(0),
                    today,
                    allowance,
                    reason = BudgetReason.LEGACY_MIGRATION,
                )
            }

            else -> {
                val expectedAllowance =
                    when {
                        firstInstallDay == today -> FULL_ALLOWANCE_SECONDS
                        else -> HALF_HOUR_SECONDS
                    }
                // A stored allowance is kept only when it matches the expected one.
                val allowance =
                    stored.allowanceSeconds
                        .takeIf { it == expectedAllowance }
                        ?: expectedAllowance
                // Clamps the same way as the migration branch, so only the reason differs.
                ResolvedStreamBudget(
                    stored.usedSeconds.coerceIn(0, allowance),
                    stored.rewardSeconds.coerceAtLeast(0),
                    today,
                    allowance,
                    reason = BudgetReason.RESTORED,
                )
            }
        }
}
