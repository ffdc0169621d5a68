package android.os

/** Stand-in for android.os.SystemClock: one monotonic clock, counted from the JVM's start. */
object SystemClock {
    /**
     * Captured once on first use of the object, so readings start near zero.
     */
    private val origin = System.nanoTime()

    @JvmStatic
    fun elapsedRealtimeNanos(): Long = System.nanoTime() - origin

    @JvmStatic
    fun elapsedRealtime(): Long = elapsedRealtimeNanos() / 1_000_000
}
