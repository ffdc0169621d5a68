package app.airplay

import kotlinx.coroutines.CoroutineScope

/** Runs [block] once for [target] with its current user level. */
private data class ApplyUserLevel(
        val block: suspend (AutoSyncRunner.Target, Float) -> Unit,
        val target: AutoSyncRunner.Target
) {
    /**
     * The scope is unused; block runs in the caller's coroutine.
     */
    suspend fun run(scope: CoroutineScope) {
        // userLevel is read when run is called, not when this object was built.
        block(target, target.userLevel)
    }
}
