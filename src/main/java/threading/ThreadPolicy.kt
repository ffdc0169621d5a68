package threading

/** Whether audio may be sent on the caller's thread (off the main looper) instead of the IO dispatcher. */
object ThreadPolicy {
    /** The desktop has no main looper to protect, so the caller's thread may send. */
    fun isEnabled(): Boolean = true
}
