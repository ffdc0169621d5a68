package android.util

import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Stand-in for android.util.Log. Writes a timestamped line to stderr AND to an optional
 * [sink] the app points at a log file — so logs are capturable afterwards (no Logcat).
 */
object Log {
    private val time = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")

    /** Debug lines are dropped unless this is enabled (set AIRAUDIO_VERBOSE=1). */
    @JvmStatic
    var verbose: Boolean = true

    /**
     * Called with each full line after stderr; exceptions it throws are swallowed so a failing
     * file never breaks logging.
     */
    @JvmStatic
    var sink: ((String) -> Unit)? = null

    /** Returns the length of the written line, or 0 when the line was dropped. */
    private fun write(level: Char, tag: String?, msg: String?, tr: Throwable? = null): Int {
        // Only 'D' is filtered; V, I, W and E lines are always written.
        if (level == 'D' && !verbose) return 0
        val ts = LocalTime.now().format(time)
        // The stack trace goes on new lines after the message, so one call can write several
        // physical lines.
        val tail = if (tr != null) "\n" + tr.stackTraceToString() else ""
        val line = "$ts $level/$tag: $msg$tail"
        System.err.println(line)
        runCatching { sink?.invoke(line) }
        return line.length
    }

    @JvmStatic
    fun v(tag: String?, msg: String): Int { return write('V', tag, msg) }

    @JvmStatic
    fun d(tag: String?, msg: String): Int { return write('D', tag, msg) }
    @JvmStatic
    fun d(tag: String?, msg: String, tr: Throwable?): Int { return write('D', tag, msg, tr) }

    @JvmStatic
    fun i(tag: String?, msg: String): Int { return write('I', tag, msg) }
    @JvmStatic
    fun i(tag: String?, msg: String, tr: Throwable?): Int { return write('I', tag, msg, tr) }

    @JvmStatic
    fun w(tag: String?, msg: String): Int { return write('W', tag, msg) }
    @JvmStatic
    fun w(tag: String?, msg: String?, tr: Throwable?): Int { return write('W', tag, msg, tr) }
    /**
     * The throwable's message stands in for msg and prints as "null" when it has none.
     */
    @JvmStatic
    fun w(tag: String?, tr: Throwable?): Int { return write('W', tag, tr?.message, tr) }

    @JvmStatic
    fun e(tag: String?, msg: String): Int { return write('E', tag, msg) }
    @JvmStatic
    fun e(tag: String?, msg: String?, tr: Throwable?): Int { return write('E', tag, msg, tr) }
}
