package app.airplay

/** Why a stream budget value was resolved to what it is. */
enum class BudgetReason {
    /**
     * Each value names one path by which the budget was resolved.
     */
    RESTORED,
    FIRST_INSTALL_INTRO,
    DAILY_ROLLOVER,
    STORAGE_CLEAR_DAILY_ALLOWANCE,
    LEGACY_MIGRATION,
}
