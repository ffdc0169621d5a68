package app.airplay

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Sink that holds decoded PCM for a user-tunable "input delay" before forwarding it
 * to [delegate]. Blocks are written out at their scheduled time plus the delay;
 * blocks that fall too far behind are dropped.
 *
 * The internal queue is bounded; excess blocks are discarded (oldest-first) when
 * full.
 */
class DelayedAudioSink(
    private val delegate: AudioSink,
    /** Minimum number of bytes per write to [delegate]. Smaller blocks are joined
     *  with queued ones whose deadlines follow closely. When 0, every block is
     *  written on its own. */
    private val minWriteBytes: Int = 0,
    /** Bytes per second of decoded PCM, used to pace the scheduled time of each
     *  enqueued block. 0 = no pacing. */
    bytesPerSecond: Int = 0,
    /** Invoked with a block's deadline just before it is written to [delegate]. */
    private val beforeWrite: ((Long) -> Unit)? = null,
) : AudioSink {
    private class PcmBlock(val pcm: ByteArray, val enqueuedMonoMs: Long)

    // Assigns each enqueued block its scheduled time from the byte rate; null when no
    // rate is given.
    private val pacer = if (bytesPerSecond > 0) RateLimiter(bytesPerSecond) else null

    private val dispatcher =
        AudioDispatchers.createDispatcher(TAG)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // Bounded queue; when full the oldest blocks are dropped.
    private val queue = Channel<PcmBlock>(
        capacity = 1024,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    @Volatile private var inputDelayMs: Long = 0L

    /** Number of blocks dropped for being more than [MAX_LATE_MS] behind their
     *  deadline. */
    @Volatile var droppedBlocks: Long = 0L
        private set

    fun setInputDelayMs(ms: Int) {
        inputDelayMs = ms.coerceIn(0, 3000).toLong()
        Log.d(TAG, "input delay → ${inputDelayMs}ms")
    }

    init {
        scope.launch {
            // Deadline of the last block written to the delegate. Blocks due before
            // it are dropped.
            var lastDeadlineOut = Long.MIN_VALUE
            // A block taken off the queue while joining that did not fit the current
            // write; it is handled first on the next iteration.
            var carryOver: PcmBlock? = null

            while (true) {
                // A null from a closed queue ends the loop, so release() stops the consumer
                // through queue.cancel().
                val first = carryOver ?: queue.receiveCatching().getOrNull() ?: break
                carryOver = null
                val deadline = first.enqueuedMonoMs + inputDelayMs
                val now = SystemClock.elapsedRealtime()
                // Lateness uses the deadline with the current input delay, so raising the delay
                // can rescue blocks and lowering it can drop a backlog at once.
                val late = now - deadline > MAX_LATE_MS

                // Blocks due before the last written deadline and not late are skipped silently
                // and not counted; only late blocks raise droppedBlocks.
                if (deadline >= lastDeadlineOut && !late) {
                    if (deadline > now) {
                        delay(deadline - now)
                    }
                    lastDeadlineOut = deadline
                    var pcm = first.pcm
                    // Joining only reads what is already queued through tryReceive and never
                    // waits, so a write can still fall short of the minimum.
                    if (minWriteBytes > 0 && pcm.size < minWriteBytes) {
                        val group = ArrayList<ByteArray>(4).apply { add(pcm) }
                        var bytes = pcm.size
                        while (bytes < minWriteBytes) {
                            val next = queue.tryReceive().getOrNull() ?: break
                            val nextDeadline = next.enqueuedMonoMs + inputDelayMs
                            // A rejected block is carried over rather than lost, so it is checked
                            // again as the first block of the next pass.
                            if (nextDeadline < lastDeadlineOut || nextDeadline - deadline > LATE_SLACK_MS) {
                                carryOver = next
                                break
                            }
                            group.add(next.pcm)
                            bytes += next.pcm.size
                            // Moves forward with each joined block, so a carried-over block due
                            // before it will later be skipped.
                            lastDeadlineOut = nextDeadline
                        }
                        if (group.size > 1) {
                            pcm = concat(group, bytes)
                        }
                    }
                    beforeWrite?.invoke(deadline)
                    // A failing delegate write is swallowed so one error cannot end the consumer
                    // loop.
                    runCatching { delegate.write(pcm) }
                } else if (late) {
                    // Logs the first drop and then every 125th; the count is raised before the
                    // message, so it includes the current block.
                    if (droppedBlocks++ % 125 == 0L) {
                        Log.i(TAG, "behind by ${now - deadline} ms — dropping late audio to stay on time ($droppedBlocks blocks so far)")
                    }
                }
            }
        }
    }

    fun release() {
        queue.cancel()
        // Runs after queue.cancel() so the loop leaves through the closed queue before its scope
        // goes away.
        runCatching { scope.cancel() }
        dispatcher.close()
        // The delegate is not released here.
    }

    override suspend fun write(pcm: ByteArray) {
        val now = SystemClock.elapsedRealtime()
        // Without a pacer, blocks are scheduled at their arrival time.
        val playtime = pacer?.nextSendTime(now, pcm.size) ?: now
        // Never suspends; with DROP_OLDEST a full queue drops its oldest block to make room.
        queue.trySend(PcmBlock(pcm, playtime))
    }

    private fun concat(blocks: List<ByteArray>, total: Int): ByteArray {
        val out = ByteArray(total)
        var o = 0
        for (b in blocks) {
            b.copyInto(out, o)
            o += b.size
        }
        return out
    }

    companion object {
        private const val TAG = "DelayedAudioSink"
        // Blocks whose deadline passed more than this long ago are dropped.
        private const val MAX_LATE_MS = 250L
        // Largest spread between the first block's deadline and a joined block's
        // deadline within one write.
        private const val LATE_SLACK_MS = 25L
    }
}
