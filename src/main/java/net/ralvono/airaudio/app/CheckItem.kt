package net.ralvono.airaudio.app

/** One item of the connection check. */
data class CheckItem(
    val title: String,
    val status: CheckStatus,
    val detail: String,
    val fix: FixAction? = null,
) {
    /**
     * Declared from least to most severe; CheckResult.overallStatus takes the max by this order,
     * so reordering changes which status wins.
     */
    enum class CheckStatus { OK, INFO, WARN, PROBLEM }

    /** The fix that goes with a check item. */
    enum class FixAction {
        /** Repair the firewall exception. */
        REPAIR_FIREWALL,

        /** Open the network settings. */
        NETWORK_SETTINGS,
    }
}
