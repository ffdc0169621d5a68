package app.airplay

import kotlinx.coroutines.CoroutineScope

/** Runs [block] inside a coroutine scope and returns its result. */
internal class SuspendInvoker(private val block: () -> Any?) {
    /**
     * The scope is accepted but not used; block runs directly in the calling coroutine.
     */
    suspend fun run(scope: CoroutineScope): Any? = block()
}
