/*
 * Holds what the auto-sync view shows: a phase, a list of rows that each pair an id and name with
 * a sync status, and an optional problem text.
 */
package net.ralvono.airaudio.app

internal data class AutoSyncUi(
    val phase: Phase,
    val rows: List<Row>,
    val problem: String? = null,
) {
    enum class Phase { INTRO, RUNNING, DONE }

    data class Row(val id: String, val name: String, val status: SyncStatus)

    /**
     * A sealed interface, so a `when` over a row's status must handle all five cases.
     */
    sealed interface SyncStatus {
        data object Waiting : SyncStatus
        data class Measuring(val sweep: Int, val of: Int) : SyncStatus
        data class Done(
            val latencyMs: Int,
            val delayMs: Int? = null,
            val sameAs: String? = null,
        ) : SyncStatus
        data object Unclear : SyncStatus
        data object Skipped : SyncStatus
    }
}
