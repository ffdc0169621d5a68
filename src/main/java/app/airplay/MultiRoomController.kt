package app.airplay

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

class MultiRoomController : AudioSink {

    companion object {
        private const val TAG = "MultiRoom"

        /** Frame clock value for the first frame of a session. */
        private const val INITIAL_CLOCK = 66150
        /**
         * This is one frame's worth of samples; the clock in write() moves by this much per frame.
         */
        private const val CLOCK_STEP = 352 // 44100/352 ≈ 125.28 rounds per second
        private const val CLOCK_STEP_BYTES = CLOCK_STEP * 4
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val encoder = AlacEncoder()
    private val speakers = LinkedHashMap<String, RaopSession>()
    private val mutex = Mutex()

    /**
     * Decides how each speaker connects; defaults to [AirPlayMode.AUTO] for every speaker.
     */
    @Volatile
    var connectionPolicy: (AirPlayDevice) -> AirPlayMode = { AirPlayMode.AUTO }

    /**
     * Host ids of the speakers currently on AirPlay 2.
     */
    private val _airPlay2Ids = MutableStateFlow<Set<String>>(emptySet())
    val airPlay2IdsFlow: StateFlow<Set<String>> = _airPlay2Ids.asStateFlow()

    private suspend fun refreshAirPlay2Ids() {
        // The set is built under the lock but published outside it, so collectors never run while
        // the mutex is held.
        val onAirPlay2 = mutex.withLock { speakers.filterValues { it.usesAirPlay2 }.keys.toSet() }
        _airPlay2Ids.value = onAirPlay2
    }

    /** Optional hook fired when a speaker connected through the Automatic fallback, with the mode that was requested. */
    @Volatile
    var onSpeakerConnected: ((AirPlayDevice, AirPlayMode) -> Unit)? = null

    /**
     * Connect honouring [connectionPolicy]. If a non-Automatic mode fails, that link is
     * closed and the connect is retried once as Automatic; cancellation propagates.
     * After such a fallback, [onSpeakerConnected] gets the requested mode.
     */
    private suspend fun connectWithFallback(
        speaker: AirPlayDevice,
        deviceId: String?,
        volume: Float,
        delayMs: Int,
    ): RaopSession {
        val wanted = connectionPolicy(speaker)
        var link = RaopSession(speaker, scope, deviceId, wanted)
        try {
            link.connect(frameClock, volume, delayMs)
            return link
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A failed link is disconnected before a retry, so a half-open session does not stay
            // alive next to the new one.
            runCatching { link.disconnect() }
            // An AUTO request gets no second attempt; its failure goes straight to the caller.
            if (wanted == AirPlayMode.AUTO) throw e
            Log.w(TAG, "${speaker.cleanName}: ${wanted.label} didn't connect (${e.message}) — using Automatic")
            link = RaopSession(speaker, scope, deviceId, AirPlayMode.AUTO)
            try {
                link.connect(frameClock, volume, delayMs)
            } catch (e2: Exception) {
                runCatching { link.disconnect() }
                throw e2
            }
        }
        // This line is only reached after the fallback; the direct success path returned above. A
        // throwing callback cannot undo the connect.
        runCatching { onSpeakerConnected?.invoke(speaker, wanted) }
        return link
    }

    private val _connectedIds = MutableStateFlow<Set<String>>(emptySet())
    val connectedIdsFlow: StateFlow<Set<String>> = _connectedIds.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastErrorFlow: StateFlow<String?> = _lastError.asStateFlow()

    @Volatile private var frameClock = INITIAL_CLOCK
    private var pendingPcm = ByteArray(0)
    @Volatile private var streaming = false         // only frame speakers while the player is active
    @Volatile private var identifyKey: String? = null  // host of the speaker that is beeping
    private var identifyIndex = 0
    private var identifyFrames: List<ByteArray> = emptyList()

    // Calibration: one speaker plays a chirp while the rest get silence.
    // `calibrationId` is the chirping speaker's host, null when no chirp is armed.
    @Volatile private var calibrationId: String? = null
    private var chirpIndex = 0
    private var chirpFrames: List<ByteArray> = emptyList()
    @Volatile private var onChirpStart: ((Long) -> Unit)? = null
    @Volatile private var onChirpEnd: (() -> Unit)? = null
    // An encoded frame of 1408 zero bytes, sent instead of music during calibration.
    @Volatile private var silenceFrame: ByteArray? = null
    @Volatile private var quietMode = false

    @Volatile private var beepActive = false
    private var beepIndex = 0
    private var beepFrames: List<ByteArray> = emptyList()

    val speakerCount: Int get() = speakers.size

    /**
     * Group setup: connects every speaker of [group] that isn't in the group yet,
     * with its own volume, delay and device id.
     */
    suspend fun applyGroupSettings(
        group: List<AirPlayDevice>,
        defaultVolume: Float,
        delaysMs: Map<String, Int> = emptyMap(),
        deviceIds: Map<String, String> = emptyMap(),
        volumesById: Map<String, Float> = emptyMap(),
    ) {
        encoder.start()
        for (speaker in group) {
            val volume = volumesById[speaker.host] ?: defaultVolume
            val delayMs = delaysMs[speaker.host] ?: 0
            addSpeaker(speaker, volume, delayMs, deviceIds[speaker.host])
        }
    }

    /**
     * Connect one speaker and add it to the group. No-op if already in the group;
     * a failed connect is logged and published as the last error.
     */
    suspend fun addSpeaker(speaker: AirPlayDevice, volume: Float, delayMs: Int, deviceId: String? = null) {
        // The membership check and the insert are separate lock sections. The connect runs outside
        // the lock so that write() is not blocked meanwhile.
        if (mutex.withLock { speakers.containsKey(speaker.host) }) return
        encoder.start()
        try {
            val link = connectWithFallback(speaker, deviceId, volume, delayMs)
            // The link is only published after a successful connect, so write() never sees an
            // unconnected link. A link that a second add of the same speaker published meanwhile
            // is replaced and closed.
            mutex.withLock { speakers.put(speaker.host, link) }?.let { runCatching { it.disconnect() } }
            _connectedIds.value = _connectedIds.value + speaker.host
            refreshAirPlay2Ids()
            Log.d(TAG, "Added ${speaker.cleanName}; group size=$speakerCount")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add ${speaker.cleanName}: ${e.message}", e)
            _lastError.value = "${speaker.cleanName}: ${e.message}"
        }
    }

    /** Disconnects one speaker and removes it from the group. */
    suspend fun removeSpeaker(host: String) {
        val link = mutex.withLock { speakers.remove(host) }
        link?.let { runCatching { it.disconnect() } }
        _connectedIds.value = _connectedIds.value - host
        refreshAirPlay2Ids()
    }

    /** Change a speaker's own volume without touching the others (group stream keeps running). */
    suspend fun setSpeakerVolume(host: String, volume: Float) {
        mutex.withLock { speakers[host] }?.setVolume(volume)
    }

    /** Set a speaker's own delay without reconnecting. */
    suspend fun setSpeakerDelay(host: String, delayMs: Int) {
        mutex.withLock { speakers[host] }?.setDelayMs(delayMs)
    }

    /**
     * Reconnects exactly one speaker with a fresh link. Returns false if the host isn't
     * known or the reconnect failed; a speaker that fails is dropped from the group.
     */
    suspend fun reconnectSpeaker(host: String): Boolean {
        val old = mutex.withLock { speakers[host] } ?: return false
        // The old link is closed first but stays in the map until it is replaced or removed.
        runCatching { old.disconnect() }
        val speaker = old.device
        return try {
            try {
                val fresh = connectWithFallback(speaker, old.deviceId, old.volume, old.delayMs)
                mutex.withLock { speakers[host] = fresh }
                Log.d(TAG, "Reconnected ${speaker.cleanName} (AirPlay ${if (fresh.usesAirPlay2) 2 else 1})")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Couldn't reconnect ${speaker.cleanName}: ${e.message}", e)
                // A failed reconnect drops the speaker entirely rather than keeping the dead link.
                mutex.withLock { speakers.remove(host) }
                _connectedIds.value = _connectedIds.value - host
                _lastError.value = "${speaker.cleanName}: ${e.message}"
                false
            }
        } finally {
            // This runs in finally so the AirPlay 2 set matches the map on both success and
            // failure.
            refreshAirPlay2Ids()
        }
    }

    /** Disconnects every speaker and resets the group state. */
    suspend fun clearSpeakers() {
        // Streaming is turned off first so write() stops framing before the links are torn down.
        streaming = false
        // The map is copied and cleared under the lock; disconnects run afterwards without holding
        // it.
        val links = mutex.withLock { speakers.values.toList().also { speakers.clear() } }
        links.forEach { runCatching { it.disconnect() } }
        _connectedIds.value = emptySet()
        _airPlay2Ids.value = emptySet()
        // The next session starts from the initial clock again.
        frameClock = INITIAL_CLOCK
        pendingPcm = ByteArray(0)
        encoder.stop()
        _lastError.value = null
    }

    // Frames only go out while streaming is on; the speaker connections stay open while it is off.
    fun startStreaming() {
        // start() is called on every path that can lead to encoding, so the encoder is running
        // after clearSpeakers() stopped it.
        encoder.start()   // restart the encoder in case it was stopped
        streaming = true
        Log.d(TAG, "Streaming started (group size=$speakerCount)")
    }
    fun stopStreaming() {
        streaming = false
    }

    override suspend fun write(s16lePcm: ByteArray) {
        // Frames are dropped, not queued, while streaming is off, so nothing stale plays once
        // streaming restarts.
        if (!streaming) return
        // The encoder packs all it is given into one packet and the clock steps one packet's 352
        // frames, so the PCM goes to it in 1408-byte pieces; a remainder waits for the next call.
        val pcm = pendingPcm + s16lePcm
        val whole = pcm.size / CLOCK_STEP_BYTES * CLOCK_STEP_BYTES
        pendingPcm = pcm.copyOfRange(whole, pcm.size)
        val frames = (0 until whole step CLOCK_STEP_BYTES).flatMap { encoder.encode(pcm.copyOfRange(it, it + CLOCK_STEP_BYTES)) }
        if (frames.isEmpty()) return
        val speakerList = mutex.withLock { speakers.values.toList() }
        if (speakerList.isEmpty()) return
        // One PCM buffer can yield several encoded frames, or none. Each frame takes its own clock
        // step.
        for (alacFrame in frames) {
            // All speakers get the same timestamp for a frame; only the payload differs per
            // speaker.
            val ts = frameClock
            // Three audible overrides replace the encoded music frame: the alert beep goes to
            // every speaker, the calibration chirp to one speaker while the rest get silence,
            // the identify tone to one speaker. Priority: beep > chirp > identify.
            val beepFrame = if (beepActive && beepIndex < beepFrames.size) beepFrames[beepIndex] else null
            val cid = calibrationId
            val chirpFrame = if (beepFrame == null && cid != null && chirpIndex < chirpFrames.size)
                chirpFrames[chirpIndex] else null
            val ik = identifyKey
            val identifyFrame = if (beepFrame == null && cid == null && ik != null && identifyIndex < identifyFrames.size)
                identifyFrames[identifyIndex] else null
            val sil = silenceFrame
            for (link in speakerList) {
                val frame = when {
                    beepFrame != null -> beepFrame
                    // The chirping speaker is checked before quietMode, so it still chirps while
                    // the rest of the group is silenced.
                    chirpFrame != null && link.device.host == cid -> chirpFrame
                    // If no silence frame could be encoded, the music frame is sent instead.
                    quietMode -> sil ?: alacFrame
                    chirpFrame != null -> sil ?: alacFrame
                    identifyFrame != null && link.device.host == ik -> identifyFrame
                    else -> alacFrame
                }
                runCatching { link.sendAudio(ts, frame) }
            }
            // Advance whichever override was active.
            when {
                beepFrame != null -> {
                    beepIndex++
                    if (beepIndex >= beepFrames.size) beepActive = false
                }
                cid != null -> {
                    // onChirpStart is cleared before it is invoked, so it fires at most once per
                    // arming. The timestamp is taken just after the first chirp frame has been
                    // handed to every link.
                    if (chirpIndex == 0 && chirpFrame != null) {
                        val start = onChirpStart
                        onChirpStart = null
                        runCatching { start?.invoke(SystemClock.elapsedRealtimeNanos()) }
                    }
                    chirpIndex++
                    if (chirpFrame == null || chirpIndex >= chirpFrames.size) {
                        calibrationId = null
                        val end = onChirpEnd
                        onChirpEnd = null
                        runCatching { end?.invoke() }
                    }
                }
                else -> if (ik != null) {
                    identifyIndex++
                    if (identifyFrame == null || identifyIndex >= identifyFrames.size) identifyKey = null
                }
            }
            // The clock counts samples. Each frame is 1408 bytes of 16-bit stereo PCM, which is
            // 352 samples, so the clock moves 352 per frame. After three frames it reads 66150 +
            // 1056 = 67206.
            frameClock += CLOCK_STEP
        }
    }

    /**
     * Make one speaker ([key] = its host) beep by sending it a tone instead of the music;
     * the rest of the group keeps playing.
     */
    fun identify(key: String) {
        // The identify tone is built once and then reused. Calling identify again restarts it and
        // moves it to the new key.
        if (identifyFrames.isEmpty()) identifyFrames = buildToneFrames()
        identifyIndex = 0
        identifyKey = key
        Log.d(TAG, "Identify: beeping $key")
    }

    /** Enter calibration quiet mode: every speaker gets silence instead of music. */
    fun startCalibrationQuiet() {
        if (silenceFrame == null) {
            // The silence frame is encoded once and reused until a chirp arming replaces it.
            val enc = AlacEncoder().apply { start() }
            silenceFrame = enc.encode(ByteArray(CLOCK_STEP_BYTES)).firstOrNull()
        }
        quietMode = true
        Log.d(TAG, "Calibration quiet mode ON (all speakers silenced)")
    }

    /** Back to normal (music for all); also drops an armed chirp. */
    fun stopCalibrationQuiet() {
        // Clearing calibrationId without calling onChirpEnd means an armed chirp's end callback
        // never runs.
        calibrationId = null
        onChirpStart = null
        onChirpEnd = null
        quietMode = false
        Log.d(TAG, "Calibration quiet mode OFF")
    }

    /**
     * Arms a calibration chirp for speaker [id]: [chirpPcm] is encoded once and sent to that
     * speaker in place of the music while the others get silence. [onChirpStart] gets the
     * elapsed-realtime nanos of the first chirp frame, [onChirpEnd] runs when the chirp is done.
     * Returns false if a chirp is already armed, [id] isn't connected or the PCM holds no full frame.
     */
    fun armCalibrationChirp(
        id: String,
        chirpPcm: ByteArray,
        onChirpStart: (Long) -> Unit,
        onChirpEnd: () -> Unit,
    ): Boolean {
        // Only one chirp can be armed at a time; a second request is refused rather than replacing
        // it.
        if (calibrationId != null) return false
        // Only a speaker in the group can chirp.
        if (id !in _connectedIds.value) return false
        val enc = AlacEncoder().apply { start() }
        val out = mutableListOf<ByteArray>()
        var off = 0
        // Any trailing bytes that do not fill a whole 1408-byte frame are dropped. For example,
        // 3000 bytes gives 2 frames and 184 bytes left over.
        while (off + CLOCK_STEP_BYTES <= chirpPcm.size) {
            out += enc.encode(chirpPcm.copyOfRange(off, off + CLOCK_STEP_BYTES))
            off += CLOCK_STEP_BYTES
        }
        // If the PCM holds no full frame, nothing is armed and the state stays untouched.
        if (out.isEmpty()) return false
        // The silence frame comes from the same fresh encoder as the chirp.
        silenceFrame = enc.encode(ByteArray(CLOCK_STEP_BYTES)).firstOrNull()
        chirpFrames = out
        chirpIndex = 0
        this.onChirpStart = onChirpStart
        this.onChirpEnd = onChirpEnd
        // calibrationId is set last, after frames, index and callbacks are in place, because
        // write() treats a non-null id as armed.
        calibrationId = id
        Log.d(TAG, "Calibration chirp armed for $id (${out.size} frames, others silenced)")
        return true
    }

    /** Play a short alert beep from all speakers. */
    fun playAlertBeep() {
        scope.launch {
            // The beep frames are built once on a background coroutine and then reused. The index
            // reset restarts a beep that is already playing.
            if (beepFrames.isEmpty()) beepFrames = buildToneFrames(2.0)
            beepIndex = 0
            beepActive = true   // write() substitutes the frames into the music stream
            Log.d(TAG, "Alert beep on all $speakerCount speaker(s)")
        }
    }

    /** Renders a 44.1 kHz tone of [seconds] and encodes it in 1408-byte PCM chunks. */
    private fun buildToneFrames(seconds: Double = 1.4): List<ByteArray> {
        val pcm = ToneGenerator.renderTone(sampleRate = 44_100, durationSecs = seconds)
        val enc = AlacEncoder().apply { start() }
        val out = mutableListOf<ByteArray>()
        var off = 0
        // A 1.4 s tone at 44.1 kHz, if rendered as 16-bit stereo, is 61740 samples or 246960
        // bytes. That gives 175 full frames, with 560 bytes dropped.
        while (off + CLOCK_STEP_BYTES <= pcm.size) {
            out += enc.encode(pcm.copyOfRange(off, off + CLOCK_STEP_BYTES))
            off += CLOCK_STEP_BYTES
        }
        return out
    }

    suspend fun setAllVolume(volume: Float) {
        // The speaker list is snapshotted under the lock, and volume calls run outside it.
        val snapshot = mutex.withLock { speakers.values.toList() }
        snapshot.forEach { it.setVolume(volume) }
    }
}
