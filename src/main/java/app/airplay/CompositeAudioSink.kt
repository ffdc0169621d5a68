package app.airplay

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Fans out audio data to one or more [AudioSink]s, each fed through its own buffered channel on a dedicated dispatcher. */
class CompositeAudioSink(
    sinks: List<AudioSink>,
) : AudioSink {

    private val dispatcher: ExecutorCoroutineDispatcher = AudioDispatchers.createDispatcher(TAG, sinks.size)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val legs = sinks.map { sink -> SinkLeg(sink) }

    init {
        for (leg in legs) {
            scope.launch {
                // Each leg drains its own channel, so a slow sink never stalls the others; a
                // failed send is logged and the loop continues.
                for (chunk in leg.channel) {
                    runCatching { leg.sink.write(chunk) }
                        .onFailure { e -> Log.w(TAG, "leg send failed: ${e.message}") }
                }
            }
        }
    }

    override fun pullsAudio(): Boolean = super.pullsAudio()

    override suspend fun write(data: ByteArray) {
        val pullMode = FeatureFlag.isEnabled
        for (leg in legs) {
            // When the flag is on, sinks that pull their audio get no pushed chunks; only the others
            // are fed here.
            if (pullMode && leg.sink.pullsAudio()) continue
            // trySend never suspends: a full buffer drops its oldest chunk, and after close() the
            // send fails silently.
            leg.channel.trySend(data)
        }
    }

    fun close() {
        legs.forEach { it.channel.close() }
        runCatching { scope.cancel() }
        runCatching { dispatcher.close() }
        // Nested composites are closed too, so their dispatchers shut down.
        legs.forEach { (it.sink as? CompositeAudioSink)?.close() }
    }

    private class SinkLeg(val sink: AudioSink) {
        /**
         * Holds at most 8 chunks per leg before the oldest is discarded.
         */
        val channel = Channel<ByteArray>(CHANNEL_CAPACITY, BufferOverflow.DROP_OLDEST)
    }

    companion object {
        private const val TAG = "CompositeAudioSink"
        private const val CHANNEL_CAPACITY = 8
    }
}
