package app.airplay

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Streams audio to Cast speakers over Cast Streaming ([CastStreamSession]), one session per
 * [CastDevice.host], and reconnects sessions that drop.
 */
class CastStreamingController(
    parentScope: CoroutineScope? = null,
) : CastManager {

    private val scope = parentScope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private class SpeakerSession(
        val stream: CastStreamSession,
        val encoder: PacketEncoder,
        val gate: PlaybackGate,
        val buffer: DelayedAudioSink,
        val source: AudioSink,
        val pitchShifter: PitchShifter,
    )

    private val sessions = ConcurrentHashMap<String, SpeakerSession>()
    private val knownDevices = ConcurrentHashMap<String, CastDevice>()
    private val volumes = ConcurrentHashMap<String, Float>()
    private val delays = ConcurrentHashMap<String, Int>()

    private val reconnectingIds = MutableStateFlow<Set<String>>(emptySet())

    /** Speakers whose streaming session dropped and that are being reconnected. */
    val reconnectingDevices: StateFlow<Set<String>> =
        reconnectingIds.asStateFlow()

    private val activeIds = MutableStateFlow<Set<String>>(emptySet())

    /** Speakers with a live streaming session. */
    override val devices: StateFlow<Set<String>> =
        activeIds.asStateFlow()

    private val statusFlow = MutableStateFlow<String?>(null)

    /** The aggregate Cast Streaming status, null when there is no error. */
    override val status: StateFlow<String?> = statusFlow.asStateFlow()

    override val state: Int get() = sessions.size

    fun hasActiveSpeakers(): Boolean =
        sessions.values.any { it.stream.isStreaming }

    override fun isConnected(id: String): Boolean =
        sessions.containsKey(id) || reconnectingIds.value.contains(id)

    override fun hasDevice(id: String): Boolean =
        sessions[id]?.stream?.isStreaming == true

    override suspend fun connect(
        targets: List<CastDevice>,
        appId: String,
        sessionId: String,
        volume: Float,
        onReady: (suspend () -> Unit)?,
    ) {
        statusFlow.value = null
        if (targets.isEmpty()) return
        coroutineScope {
            targets.map { d ->
                async {
                    val ok = startStream(d, volume)
                    if (!ok) Log.w(TAG, "Cast Streaming unavailable on ${d.displayName}")
                }
            }.awaitAll()
        }
        refreshState()
        // The status is set only when no speaker at all could start; partial success leaves it
        // null.
        if (sessions.isEmpty()) statusFlow.value = "Could not start Cast streaming on the selected speakers."
    }

    override suspend fun addDevice(
        device: CastDevice,
        appId: String,
        sessionId: String,
        volume: Float,
        onReady: (suspend () -> Unit)?,
    ) {
        // A host that already has a session is left as it is, so a second add never replaces a
        // live stream.
        if (sessions.containsKey(device.host)) return
        startStream(device, volume)
        refreshState()
    }

    /**
     * Start a Cast-streaming session for [device]. Returns true if streaming is up.
     */
    internal suspend fun startStream(device: CastDevice, volume: Float): Boolean {
        val route = resolveRoute(device)
        if (route == null) {
            Log.w(TAG, "No routable address for ${device.displayName} (host='${device.host}') — Cast Streaming needs a real IP; falling back to HTTP")
            return false
        }
        if (route != device.host) Log.d(TAG, "${device.displayName}: route '${device.host}' resolved to $route")
        val stream = CastStreamSession(scope, route, device.displayName, device.port, CastSessionNegotiator.AudioCodec.OPUS)
        val connected = stream.connect(deviceSampleRate, deviceChannels, deviceLatencyMs)
        if (!connected) {
            // A stream that failed to connect is still stopped so that whatever it opened is
            // released; stop errors are ignored.
            runCatching { stream.stop() }
            Log.w(TAG, "Cast Streaming unavailable on ${device.displayName}")
            return false
        }
        val encoder: PacketEncoder = OpusCastEncoder(deviceSampleRate)
        if (!encoder.start()) {
            Log.w(TAG, "No Opus encoder for ${device.displayName}")
            runCatching { stream.stop() }
            return false
        }
        val samplesPerFrame = OpusCastEncoder.frameSizeFor(deviceSampleRate)
        val clock = SampleClock(deviceSampleRate, samplesPerFrame)
        // A one-element array shares the deadline the sink's callback reports for each block with
        // the packet handler, which reads it later.
        val deadlineMs = LongArray(1)
        val pitchShifter = PitchShifter(deviceChannels)
        val handler = EncodingPacketHandler(
            pitchShifter = pitchShifter,
            encoder = encoder,
            clock = clock,
            controller = this,
            deadlineMs = deadlineMs,
            session = stream,
        )
        val gate = PlaybackGate(handler)
        // With the flag on, each write holds at least 1024 frames of 16-bit samples, e.g. 2
        // channels × 1024 × 2 = 4096 bytes; with it off every block is written on its own.
        val minWriteBytes = if (FeatureFlag.isEnabled) deviceChannels * 1024 * 2 else 0
        // The third argument is one second of 16-bit PCM in bytes, e.g. 44 100 × 2 × 2 = 176 400.
        val source = DelayedAudioSink(gate, minWriteBytes, deviceSampleRate * deviceChannels * 2) {
            deadlineMs[0] = it
        }
        val session = SpeakerSession(stream, encoder, gate, source, source, pitchShifter)
        // A session this one replaces (a second connect, or a retry racing a re-add) is stopped.
        sessions.put(device.host, session)?.let { stopSession(it) }
        knownDevices[device.host] = device
        volumes[device.host] = volume
        // A delay set before this session existed, or kept through a reconnect, is applied
        // to the new buffer.
        delays[device.host]?.let { source.setInputDelayMs(it) }
        stream.setVolume(volume)
        // Each close hands over its own stream, which lets scheduleReconnect ignore closes from
        // streams that are no longer current.
        stream.onClosed = { reason -> scheduleReconnect(device.host, stream, reason) }
        return true
    }

    /** The address to dial for [device]: the resolver's route if set, else a routable host; null
     *  if it has no real IP (Cast Streaming needs one). */
    var routeResolver: ((CastDevice) -> String?)? = null

    private fun resolveRoute(device: CastDevice): String? {
        routeResolver?.invoke(device)?.let { return it }
        val h = device.host
        // A host holding '/' or ':' is not taken as a plain address, so it is refused here and the
        // caller falls back.
        return if (h.isNotEmpty() && '/' !in h && ':' !in h) h else null
    }

    /**
     * Reconnect a speaker whose streaming session closed. The speaker is marked as
     * reconnecting and re-prepared at its saved host: first 2 s out, then every 10 s,
     * at most [MAX_RECONNECT_ATTEMPTS] times. Stops early once the speaker is removed.
     */
    private fun scheduleReconnect(host: String, stream: CastStreamSession, reason: String) {
        scope.launch reconnect@{
            val current = sessions[host] ?: return@reconnect
            // The session may already have been replaced by a new one under the same host, for
            // example by a reconnect or a re-add; a late close from the old stream must not tear
            // down its successor.
            if (current.stream !== stream) return@reconnect // already superseded
            val device = knownDevices[host] ?: return@reconnect
            Log.w(TAG, "${device.displayName} dropped out ($reason) — reconnecting")
            // The host is marked as reconnecting before its session is removed, so isConnected
            // stays true for the whole retry window and removeDevice can cancel the retry by
            // clearing this mark.
            reconnectingIds.update { it + host }
            sessions.remove(host)
            stopSession(current)
            refreshState()
            for (attempt in 1..MAX_RECONNECT_ATTEMPTS) {
                delay(if (attempt == 1) RECONNECT_FIRST_DELAY_MS else RECONNECT_DELAY_MS)
                // removeDevice and disconnect drop the host from reconnectingIds, so a missing mark
                // means the user deselected the speaker during the wait and retrying must stop.
                if (host !in reconnectingIds.value) return@reconnect // speaker removed meanwhile
                // Falls back to 0.5 when no volume is stored for the host.
                val vol = volumes[host] ?: 0.5f
                if (startStream(device, vol)) {
                    // The speaker may have been removed while startStream was suspended in
                    // connect; the fresh session is then torn down rather than left streaming to a
                    // deselected speaker.
                    if (host !in reconnectingIds.value) {
                        sessions.remove(host)?.let { stopSession(it) }
                        return@reconnect
                    }
                    Log.i(TAG, "${device.displayName} reconnected (try $attempt)")
                    break
                }
            }
            refreshState()
            // The reconnecting mark is cleared whether or not a retry succeeded; on failure the
            // host is in neither sessions nor reconnectingIds, so isConnected turns false.
            reconnectingIds.update { it - host }
            if (!sessions.containsKey(host)) {
                Log.w(TAG, "${device.displayName} couldn't be reconnected")
            }
        }
    }

    override suspend fun removeDevice(id: String) {
        // User intent is recorded first, clearing the reconnecting mark, so a pending retry loop
        // sees the removal at its next check.
        forgetDevice(id)
        sessions.remove(id)?.let { stopSession(it) }
        refreshState()
    }

    /** Forget the speaker as a user intent (deselection). */
    private fun forgetDevice(id: String) {
        reconnectingIds.update { it - id }
        knownDevices.remove(id)
        volumes.remove(id)
        delays.remove(id)
    }

    private suspend fun stopSession(session: SpeakerSession) {
        // Each step runs under runCatching so that one failing stop does not skip releasing the
        // other parts.
        runCatching { session.buffer.release() }
        runCatching { session.stream.stop() }
        runCatching { session.encoder.reset() }
    }

    override suspend fun disconnect() {
        (sessions.keys + reconnectingIds.value).toList().forEach { forgetDevice(it) }
        // The sessions are snapshotted and the map cleared before stopping, so no writer or close
        // callback reaches a session while it shuts down.
        val closing = sessions.values.toList()
        sessions.clear()
        closing.forEach { stopSession(it) }
        refreshState()
    }

    override fun setVolume(volume: Float) {
        // Stored volumes are updated only for known speakers, so a later reconnect starts at the
        // new volume without recreating entries for removed ones.
        knownDevices.keys.forEach { volumes[it] = volume }
        sessions.values.forEach { it.stream.setVolume(volume) }
    }

    override fun setDeviceVolume(id: String, volume: Float) {
        if (knownDevices.containsKey(id)) volumes[id] = volume
        sessions[id]?.stream?.setVolume(volume)
    }

    var deviceSampleRate: Int = 44_100
    var deviceChannels: Int = 2
    var deviceLatencyMs: Int = 200

    companion object {
        private const val DEFAULT_CHUNK_SIZE = 1024
        private const val TAG = "CastStreamingCtl"
        private const val MAX_RETRY_COUNT = 4

        /** How long a dropped Cast Streaming speaker is retried: first try 2 s out,
         *  then every 10 s — at most 18 attempts, ~3 min. */
        private const val MAX_RECONNECT_ATTEMPTS = 18
        private const val RECONNECT_DELAY_MS = 10_000L
        private const val RECONNECT_FIRST_DELAY_MS = 2_000L

        private const val PACKET_SIZE = 1408
        private const val STALE_LATENCY_MS = 120_000.0
        private const val DEFAULT_BUFFER_SIZE = 1024
    }

    /** Set one speaker's delay in ms; negative values become 0. */
    fun setSpeakerDelay(id: String, delayMs: Int) {
        // Negative sizes are clamped to 0; the value is stored only for known speakers but still
        // applied to any live session.
        if (knownDevices.containsKey(id)) delays[id] = delayMs.coerceAtLeast(0)
        sessions[id]?.buffer?.setInputDelayMs(delayMs.coerceAtLeast(0))
    }

    /** Silence every speaker's playback gate, e.g. while another speaker plays a chirp. */
    fun silenceSessions() {
        sessions.values.forEach { it.gate.silence() }
    }

    /** Let every speaker's playback gate pass the music again. */
    fun resumeSessions() {
        sessions.values.forEach { it.gate.reset() }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Streaming + status surface
    // ──────────────────────────────────────────────────────────────────────

    suspend fun pushAudio(pcm: ByteArray) {
        for (session in sessions.values) {
            // A failing write to one speaker is ignored so that the rest still receive the audio.
            runCatching { session.source.write(pcm) }
        }
    }

    fun sendAudio(id: String, data: ByteArray, onPlaying: (Long) -> Unit, onDrained: () -> Unit): Boolean {
        val session = sessions[id] ?: return false
        if (!session.stream.isStreaming) return false
        session.gate.enqueue(data, onPlaying, onDrained)
        return true
    }

    fun sendSilence(id: String): Boolean {
        val session = sessions[id] ?: return false
        if (!session.stream.isStreaming) return false
        return session.gate.enqueueIfPass(ToneGenerator.renderTone(deviceSampleRate))
    }

    fun applyLatencyCompensation(enabled: Boolean, systemLatencyMs: Double?) {
        sessions.values.forEach { session ->
            val feedback = session.stream.feedback
            val rate = feedback.rate()
            val spanMs = feedback.spanMs()
            // Compensation applies only once the feedback spans at least STALE_LATENCY_MS and a
            // rate is known; otherwise the pitch offset is reset to 0.
            val sessionMeasured = if (enabled && (spanMs ?: 0.0) >= STALE_LATENCY_MS && rate != null) {
                (systemLatencyMs ?: 0.0) - rate
            } else {
                0.0
            }
            session.pitchShifter.pitchCents = sessionMeasured
        }
    }

    fun getDriftPpm(id: String): Double? = sessions[id]?.stream?.feedback?.rate()

    fun getSkippedFrames(id: String): Long = sessions[id]?.stream?.skippedFrames ?: 0L

    fun getStatsSummary(id: String): String? = sessions[id]?.stream?.let { s ->
        s.statsSummary()
    }

    /** Live pitch comp + shift count for [id] (null if no stream). */
    fun getSessionStats(id: String): Pair<Double, Long>? = sessions[id]?.let {
        it.pitchShifter.let { s -> s.pitchCents to s.shiftCount }
    }

    /** [CastStreamSession.playoutDelayMs] of every session, by speaker id. */
    fun getSessionDelays(): Map<String, Int> =
        sessions.mapValues { it.value.stream.playoutDelayMs }

    // ──────────────────────────────────────────────────────────────────────
    //  Internals
    // ──────────────────────────────────────────────────────────────────────

    /** Recompute the active id set from CastStreamSession.isStreaming. */
    private fun refreshState() {
        activeIds.value = sessions.filter { it.value.stream.isStreaming }.keys.toSet()
    }
}
