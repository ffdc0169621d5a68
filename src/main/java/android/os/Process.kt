package android.os

object Process {
    const val THREAD_PRIORITY_URGENT_AUDIO: Int = -19
    const val THREAD_PRIORITY_AUDIO: Int = -16
    const val THREAD_PRIORITY_DEFAULT: Int = 0

    /**
     * Only URGENT_AUDIO and AUDIO reach MAX_PRIORITY; DEFAULT and anything above -16 get
     * NORM_PRIORITY.
     */
    @JvmStatic
    fun setThreadPriority(priority: Int) {
        // Map Android's negative priorities onto the JVM's 1..10 range; best-effort only.
        Thread.currentThread().priority = if (priority <= THREAD_PRIORITY_AUDIO) Thread.MAX_PRIORITY else Thread.NORM_PRIORITY
    }
}
