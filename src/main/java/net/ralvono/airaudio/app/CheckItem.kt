package net.ralvono.airaudio.app

/** 개별 점검 항목. */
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

    /** 점검 항목에 딸린 수정 동작. */
    enum class FixAction {
        /** 방화벽 예외 복구. */
        REPAIR_FIREWALL,

        /** 네트워크 설정 열기. */
        NETWORK_SETTINGS,
    }
}
