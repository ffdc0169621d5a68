package app.airplay

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object AudioDispatchers {
    /** A dispatcher over [threads] daemon threads named [name], each run at the Android thread [priority]. */
    fun createDispatcher(
        name: String,
        threads: Int = 1,
        priority: Int = android.os.Process.THREAD_PRIORITY_AUDIO,
    ): ExecutorCoroutineDispatcher =
        Executors.newScheduledThreadPool(threads.coerceAtLeast(1)) { runnable ->
            Thread({ runWithPriority(runnable, priority) }, name).apply { isDaemon = true }
        }.asCoroutineDispatcher()

    /**
     * Priority is set on the worker thread itself, since Android thread priority applies to the
     * calling thread.
     */
    private fun runWithPriority(runnable: Runnable, priority: Int) {
        // A priority that cannot be set is ignored; the work runs anyway
        runCatching { android.os.Process.setThreadPriority(priority) }
        runnable.run()
    }
}
