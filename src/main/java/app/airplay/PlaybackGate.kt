/*
 * Wraps another AudioSink and chooses, for each written chunk, what reaches it: the incoming audio
 * unchanged, zeros of the same length, or a queued buffer played out in chunk-sized pieces in
 * place of the input. Control calls swap the state in an atomic reference while write reads it. A
 * buffered state carries its own read offset. It also holds a one-shot callback that gets the
 * elapsed-realtime time when its first bytes go out. A completion runs once the buffer drains and
 * the state moves on.
 */
package app.airplay

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicReference

class PlaybackGate(private val sink: AudioSink) : AudioSink {
    private sealed interface GateState {
        data object Pass : GateState
        data object Silence : GateState

        // Plays [buffer] in place of the incoming audio, then switches to [next].
        class BufferedState(
            val buffer: ByteArray,
            var offset: Int,
            var timestampCallback: ((nowNs: Long) -> Unit)?,
            val completion: () -> Unit,
            val next: GateState = Silence,
        ) : GateState
    }

    /**
     * Atomic so control calls may replace the state while write runs; each transition out of
     * a buffered state uses compareAndSet.
     */
    private val state = AtomicReference<GateState>(GateState.Pass)

    fun reset() = state.set(GateState.Pass)

    fun silence() = state.set(GateState.Silence)

    /**
     * Replaces any current state, including an unfinished buffer, whose completion then never runs
     * because the later compareAndSet in write fails.
     */
    fun enqueue(chunk: ByteArray, timestampCallback: (nowNs: Long) -> Unit, completion: () -> Unit) =
        state.set(GateState.BufferedState(chunk, 0, timestampCallback, completion))

    fun enqueueIfPass(chunk: ByteArray): Boolean {
        val current = state.get()
        if (current !is GateState.Pass) {
            return false
        }
        // Fails, returning false, if another call replaced Pass after the get; this buffer has no
        // callback and hands back to Pass, not Silence.
        return state.compareAndSet(current, GateState.BufferedState(chunk, 0, null, {}, GateState.Pass))
    }

    override suspend fun write(chunk: ByteArray) {
        when (val current = state.get()) {
            is GateState.Pass -> sink.write(chunk)
            is GateState.Silence -> sink.write(ByteArray(chunk.size))
            is GateState.BufferedState -> {
                val output = ByteArray(chunk.size)
                val available = current.buffer.size - current.offset
                // With a 4096-byte chunk and 1000 buffer bytes left, 1000 bytes are copied and the
                // last 3096 stay zero, so the sink always gets chunk.size bytes.
                val writable = minOf(output.size, available)
                if (writable > 0) {
                    current.buffer.copyInto(output, 0, current.offset, current.offset + writable)
                    current.timestampCallback?.also {
                        // Cleared before running so it fires only once, on the write carrying the
                        // buffer's first bytes; runCatching swallows its exceptions.
                        current.timestampCallback = null
                        runCatching { it(SystemClock.elapsedRealtimeNanos()) }
                    }
                    current.offset += writable
                }
                sink.write(output)
                // Only the write whose compareAndSet succeeds runs completion; an empty buffer
                // sends one silent chunk and then moves on.
                if (current.offset >= current.buffer.size && state.compareAndSet(current, current.next)) {
                    runCatching { current.completion() }
                }
            }
        }
    }
}
