/*
 * Runs one Cast Streaming audio send from setup to teardown. connect opens the control channel and
 * launches a mirroring app, then requests capabilities, sends an offer and waits for the answer.
 * The awaited results come from onMessage, which completes one deferred per reply type. Once
 * accepted, connect opens a UDP socket and playout clock and starts the RTCP listener; sendFrame
 * then encrypts, fragments and sends each frame. The listener fills feedback, playoutDelayMs and
 * lock-guarded stats that statsSummary reads and resets, and stop or a control-channel close
 * clears running, which halts both sending and listening.
 */
package app.airplay

import android.os.SystemClock
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * A Cast Streaming audio sender session.
 *
 * Launches a mirroring app on the receiver, negotiates an audio offer over the
 * Cast control channel, then sends encrypted frames as RTP over UDP and listens
 * for RTCP feedback on the same socket.
 */
class CastStreamSession(
    private val scope: CoroutineScope,
    val host: String,
    val deviceName: String,
    /** The device's Cast control port. */
    private val port: Int,
    /** Codec to offer; null lets the device capabilities decide. */
    private val preferredCodec: CastSessionNegotiator.AudioCodec? = null
) {
    private val random = SecureRandom()
    /**
     * Gives an SSRC from 1 to 499,999 inclusive: nextInt(499,999) yields 0..499,998, and MIN_SSRC
     * adds 1.
     */
    private val ssrc = MIN_SSRC + random.nextInt(MAX_SSRC - MIN_SSRC).toLong()
    /**
     * Key and IV are drawn once per session, sent in the offer as hex, and used for every frame's
     * encryption.
     */
    private val aesKey = ByteArray(16).also { random.nextBytes(it) }
    private val aesIv = ByteArray(16).also { random.nextBytes(it) }

    /**
     * Non-null from connect until stop; sendMessage does nothing while it is null.
     */
    private var control: CastControl? = null
    private var socket: DatagramSocket? = null
    private var remoteAddress: InetAddress? = null
    private var remotePort = 0
    /**
     * Set from RECEIVER_STATUS and used as the destination of every webrtc-namespace message.
     */
    private var transportId: String? = null
    private var sessionId: String? = null
    private var appId: String? = null

    /**
     * Each is completed by onMessage with the first matching reply; the isCompleted checks make
     * later replies of the same type have no effect.
     */
    private var capabilitiesDeferred = CompletableDeferred<List<String>>()
    private var answerDeferred = CompletableDeferred<CastSessionNegotiator.Answer?>()
    private var launchDeferred = CompletableDeferred<Boolean>()
    /**
     * Limits the LAUNCH_ERROR fallback to a single retry with the legacy app.
     */
    private var triedLegacyApp = false
    /**
     * Gates sendFrame, the RTCP receive loop and whether onClosed fires.
     */
    private val running = AtomicBoolean(false)

    /** Called with the reason when the control channel closes while streaming. */
    @Volatile var onClosed: ((String) -> Unit)? = null

    /**
     * Stays AAC until connect picks from preferredCodec or the capabilities.
     */
    var codec: CastSessionNegotiator.AudioCodec = CastSessionNegotiator.AudioCodec.AAC
        private set
    val isStreaming get() = running.get()

    /**
     * These counters are advanced only on the send path; packetCount and octetCount go into each
     * sender report, and octetCount counts encrypted payload bytes only.
     */
    private var frameId = 0L
    private var packetId = 0
    private var packetCount = 0L
    private var octetCount = 0L
    private var lastReportTime = 0L

    /** Receiver playout feedback paired with the local monotonic clock. */
    val feedback = SlopeTracker()

    // Sample rate of the current offer and the clock that stamps its frames.
    @Volatile private var sampleRate = 44100
    /**
     * Null until connect succeeds, which makes packetizeAndSend return early before then.
     */
    @Volatile private var playoutClock: PlayoutClock? = null

    /** Frames the playout clock skipped over stalls; 0 until streaming starts. */
    val skippedFrames get() = playoutClock?.skippedFrames ?: 0L

    // Last playout delay from the receiver's Cast feedback; -1 until one arrives.
    @Volatile var playoutDelayMs = -1
        private set

    /**
     * Guards rttSamples, lossRequests and lastReceiverReport, which the listener writes and
     * statsSummary reads and resets.
     */
    private val lock = Any()
    private val rttSamples = ArrayDeque<Double>()
    private var lossRequests = 0
    private var lastReceiverReport: CastRtcpCodec.ReceiverReport? = null

    /**
     * Negotiates the mirroring app and media session. Returns true once the offer
     * was accepted and streaming can begin.
     */
    suspend fun connect(
        sampleRate: Int,
        channels: Int,
        targetDelayMs: Int = 200
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Incoming control messages reach onMessage through the handler, and a channel close
            // is routed to onControlClosed.
            val ctl = CastControl(scope, CastChannelMessageHandler(this@CastStreamSession)) { reason -> onControlClosed(reason) }
            control = ctl
            ctl.connect(host, port)
            sendMessage(NS_CONNECTION, """{"type":"CONNECT"}""", "receiver-0")

            // Launch the mirroring app and wait until the receiver reports it running.
            if (!launchApp()) return@withContext false
            // handleReceiverStatus sets transportId when it completes the launch; a missing one
            // ends setup.
            val transport = transportId ?: return@withContext false
            // Opens a second virtual connection, this one to the launched app's transport, before
            // any webrtc message is sent to it.
            sendMessage(NS_CONNECTION, """{"type":"CONNECT"}""", transport)
            sendMessage(NS_WEBRTC, """{"type":"GET_CAPABILITIES","seqNum":${nextRequestId()}}""", transport)
            // Capabilities are optional: after 3 s without a reply, an empty list goes to
            // parseCodec.
            val caps = withTimeoutOrNull(CAPABILITIES_TIMEOUT_MS) { capabilitiesDeferred.await() } ?: emptyList()

            codec = preferredCodec ?: CastSessionNegotiator.parseCodec(caps)
            Log.d(TAG, "$deviceName caps=$caps -> codec=${codec.codecName}")
            // Opus is always offered at 48000 Hz; for example, a 44100 input offers 48000 with
            // Opus but 44100 with AAC. This rate also drives the playout clock and the jitter
            // conversion.
            val offerSampleRate = if (codec == CastSessionNegotiator.AudioCodec.OPUS) 48000 else sampleRate
            val offer = CastSessionNegotiator.buildOffer(
                seqNum = nextRequestId(),
                codec = codec,
                sampleRate = offerSampleRate,
                channels = channels,
                ssrc = ssrc,
                aesKey = aesKey.toHex(),
                aesIvMask = aesIv.toHex(),
                delayMs = targetDelayMs
            )
            sendMessage(NS_WEBRTC, offer, transport)

            // A null answer here means a timeout, or an INVALID_REQUEST or ERROR reply.
            val answer = withTimeoutOrNull(ANSWER_TIMEOUT_MS) { answerDeferred.await() }
            if (answer == null || !answer.sendsIndexZero()) {
                Log.w(TAG, "$deviceName refused the audio offer (answer=$answer)")
                return@withContext false
            }
            remotePort = answer.udpPort
            // The name lookup may block, so it runs on the IO dispatcher.
            remoteAddress = runOnIo { InetAddress.getByName(host) }
            // An unbound socket on an ephemeral local port; the RTCP listener receives on this
            // same socket.
            socket = DatagramSocket()
            playoutClock = PlayoutClock(offerSampleRate, codec.samplesPerFrame)
            this@CastStreamSession.sampleRate = offerSampleRate
            // Set after the socket, address and clock are assigned and before the listener starts,
            // since the listener loop exits at once while running is false.
            running.set(true)
            startRtcpListener()
            Log.i(TAG, "$deviceName streaming ${codec.codecName} -> $host:$remotePort " +
                "(ssrc=$ssrc, targetDelay=${targetDelayMs}ms)")
            true
        } catch (e: Throwable) {
            Log.w(TAG, "$deviceName Cast Streaming setup failed: ${e.javaClass.simpleName}: ${e.message ?: "(no message)"}", e)
            // Tears down whatever was opened; runCatching keeps a teardown failure from replacing
            // the false result.
            runCatching { stop() }
            false
        }
    }

    /**
     * Sends one encoded audio frame. A NaN timestamp stands for the current
     * monotonic time.
     */
    fun sendFrame(data: ByteArray, presentationTimeMs: Double) {
        // Frames arriving before connect succeeds or after stop are dropped without error.
        if (!running.get()) return
        packetizeAndSend(data, presentationTimeMs)
    }

    private fun packetizeAndSend(data: ByteArray, presentationTimeMs: Double) {
        val sock = socket ?: return
        val addr = remoteAddress ?: return
        val clock = playoutClock ?: return
        try {
            val nowMs = SystemClock.elapsedRealtimeNanos() / 1_000_000.0
            // A NaN timestamp becomes the current elapsedRealtime in milliseconds before the clock
            // turns it into an RTP timestamp.
            val rtpTimestamp = clock.advance(if (presentationTimeMs.isNaN()) nowMs else presentationTimeMs)

            // The frame counter feeds the cipher call alongside the session key and IV, so frameId
            // must advance exactly once per frame or consecutive frames would reuse the same call
            // inputs. It advances before any packet goes out, so a send that throws still leaves
            // the next frame a fresh counter.
            val thisFrame = frameId++
            val encrypted = CastRtcpCodec.encryptAesCtr(aesKey, aesIv, thisFrame, data)
            val maxPayload = CastRtcpCodec.MAX_PAYLOAD_SIZE
            // Ceiling division: with a 1,000-byte limit, 2,500 bytes give (2500+999)/1000 = 3
            // packets, fragmentCount 2, and a 500-byte last fragment. An empty frame takes the
            // first branch and still sends one empty packet.
            val packetsInFrame = if (encrypted.size <= maxPayload) {
                1
            } else {
                (encrypted.size + maxPayload - 1) / maxPayload
            }

            for (idx in 0 until packetsInFrame) {
                val start = idx * maxPayload
                val end = min(start + maxPayload, encrypted.size)
                // packetId counts every packet sent, frameId counts frames; all
                // packets of one frame share the same rtpTimestamp.
                val packet = CastRtcpCodec.buildRtpPacket(
                    sequenceNumber = packetId++,
                    rtpTimestamp = rtpTimestamp,
                    ssrc = ssrc,
                    frameId = thisFrame,
                    fragmentId = idx,
                    fragmentCount = packetsInFrame - 1,
                    payload = encrypted.copyOfRange(start, end),
                    marker = idx == packetsInFrame - 1
                )
                sock.send(DatagramPacket(packet, packet.size, addr, remotePort))
                packetCount++
                octetCount += (end - start).toLong()
            }
            // A sender report goes out at most once per second of wall time, checked only when a
            // frame is sent; lastReportTime starts at 0, so the first frame triggers one.
            val now = System.currentTimeMillis()
            if (now - lastReportTime >= REPORT_INTERVAL_MS) {
                lastReportTime = now
                // Falls back to this frame's timestamp when the clock gives no estimate.
                val position = clock.estimatePosition(SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
                val srPacket = CastRtcpCodec.buildSenderReport(
                    ssrc, position ?: rtpTimestamp, packetCount, octetCount, now
                )
                sock.send(DatagramPacket(srPacket, srPacket.size, addr, remotePort))
            }
        } catch (e: Exception) {
            // Any failure abandons the rest of this frame; frameId and packetId keep the values
            // already consumed.
            Log.w(TAG, "$deviceName frame send failed: ${e.message}")
        }
    }

    /**
     * Clearing running first stops sendFrame and the listener; closing the socket then unblocks
     * the listener's receive, which exits without logging.
     */
    suspend fun stop() {
        running.set(false)
        try {
            // STOP is sent only when a session id came from the receiver status.
            sessionId?.let { sendMessage(NS_RECEIVER, """{"type":"STOP","sessionId":"$it","requestId":${nextRequestId()}}""", "receiver-0") }
        } catch (e: Throwable) {
            // Best-effort: the receiver may already be gone.
        }
        try { socket?.close() } catch (e: Throwable) {}
        socket = null
        // If closing calls onControlClosed, running is already false, so onClosed does not fire
        // for a local stop.
        try { control?.close("session ended") } catch (e: Throwable) {}
        control = null
    }

    private suspend fun launchApp(): Boolean {
        sendMessage(NS_RECEIVER, """{"type":"LAUNCH","requestId":${nextRequestId()},"appId":"$APP_AUDIO_MIRRORING"}""", "receiver-0")
        // False on a 12 s timeout or when launchDeferred completes false after both apps were
        // refused.
        return withTimeoutOrNull(LAUNCH_TIMEOUT_MS) { launchDeferred.await() } ?: false
    }

    /** Sets the receiver volume, clamped to 0..1. */
    fun setVolume(level: Float) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        val clamped = level.coerceIn(0f, 1f)
        // Sent asynchronously; the caller gets no result and failures are swallowed.
        scope.launch {
            try {
                val msg = """{"type":"SET_VOLUME","requestId":${nextRequestId()},"volume":{"level":$clamped,"muted":false}}"""
                sendMessage(NS_RECEIVER, msg, "receiver-0")
            } catch (e: Throwable) {
                // Best-effort.
            }
        }
    }

    private suspend fun sendMessage(namespace: String, payload: String, destinationId: String) {
        control?.send(CastMessage(SENDER_ID, destinationId, namespace, payload))
    }

    internal fun onMessage(message: CastMessage) {
        // Payloads that are missing, not JSON, or of an unlisted type are ignored.
        val payload = message.payloadUtf8 ?: return
        val json = try { JSONObject(payload) } catch (e: Throwable) { return }
        when (json.optString("type")) {
            "RECEIVER_STATUS" -> handleReceiverStatus(json)
            "CAPABILITIES_RESPONSE" ->
                if (!capabilitiesDeferred.isCompleted) capabilitiesDeferred.complete(CastSessionNegotiator.parseMediaCaps(payload))
            "ANSWER" ->
                if (!answerDeferred.isCompleted) answerDeferred.complete(CastSessionNegotiator.parseAnswer(payload))
            "LAUNCH_ERROR" -> launchMirrorApp()
            "INVALID_REQUEST", "ERROR" -> {
                Log.w(TAG, "$deviceName receiver error: ${payload.take(200)}")
                // Completing the answer with null ends connect's wait early; it does not affect
                // the launch or capabilities waits.
                if (!answerDeferred.isCompleted) answerDeferred.complete(null)
            }
        }
    }

    private fun handleReceiverStatus(json: JSONObject) {
        // The first application matching either mirroring id wins, and the scan stops there.
        val apps = json.optJSONObject("status")?.optJSONArray("applications") ?: return
        for (i in 0 until apps.length()) {
            val app = apps.optJSONObject(i) ?: continue
            val id = app.optString("appId")
            if (id == APP_AUDIO_MIRRORING || id == APP_LEGACY_MIRRORING) {
                appId = id
                // An empty transportId falls back to the session id.
                transportId = app.optString("transportId").ifEmpty { app.optString("sessionId") }
                sessionId = app.optString("sessionId")
                // Later statuses still overwrite the ids even though the launch result is already
                // set.
                if (!launchDeferred.isCompleted) launchDeferred.complete(true)
                return
            }
        }
    }

    /**
     * On LAUNCH_ERROR, tries the legacy mirroring app once before giving up.
     */
    private fun launchMirrorApp() {
        if (triedLegacyApp) {
            Log.w(TAG, "$deviceName refused both mirroring apps")
            // A second LAUNCH_ERROR ends the launch wait with false.
            if (!launchDeferred.isCompleted) launchDeferred.complete(false)
            return
        }
        triedLegacyApp = true
        Log.d(TAG, "$deviceName refused audio-only app, trying legacy mirroring app")
        // Success is seen only through a later RECEIVER_STATUS, within the same 12 s launch wait.
        scope.launch {
            try {
                sendMessage(
                    NS_RECEIVER,
                    """{"type":"LAUNCH","requestId":${nextRequestId()},"appId":"$APP_LEGACY_MIRRORING"}""",
                    "receiver-0"
                )
            } catch (e: Throwable) {}
        }
    }

    private fun startRtcpListener() {
        val sock = socket ?: return
        scope.launch(Dispatchers.IO) {
            // One reused buffer; each datagram is tried against all three parsers, so one packet
            // can update several values.
            val buffer = ByteArray(2048)
            while (running.get()) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    sock.receive(packet)
                    // Cast feedback: latest reported value plus any loss requests.
                    CastRtcpCodec.parseFeedback(packet.data, packet.length)?.let { fb ->
                        playoutDelayMs = fb.playoutDelayMs
                        // Counts feedback packets that carry loss fields, not the number of lost
                        // packets.
                        if (fb.lossFieldCount > 0) synchronized(lock) { lossRequests++ }
                    }
                    // Receiver report: RTT from LSR and DLSR, plus loss and jitter.
                    CastRtcpCodec.parseReceiverReport(packet.data, packet.length)?.let { rr ->
                        val rtt = if (rr.lastSenderReport != 0L) {
                            val compact = CastRtcpCodec.toCompactNtp(System.currentTimeMillis())
                            ((compact - rr.lastSenderReport - rr.delaySinceLastSenderReport) and 0xFFFFFFFFL)
                                .toDouble() * 1000.0 / 65536.0
                        } else null
                        synchronized(lock) {
                            lastReceiverReport = rr
                            // Samples of 10 s or more are dropped, and the window keeps the newest
                            // 2,000.
                            if (rtt != null && rtt < 10_000.0) {
                                if (rttSamples.size >= RTT_WINDOW) rttSamples.removeFirst()
                                rttSamples.addLast(rtt)
                            }
                        }
                    }
                    // Pairs the receiver's reported playout time with the local monotonic time in
                    // milliseconds.
                    CastRtcpCodec.parseSenderReportTime(packet.data, packet.length)?.let { playoutMs ->
                        feedback.addSample(playoutMs, SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
                    }
                } catch (e: Exception) {
                    // Any error ends the loop, including the socket closed by stop; it is logged
                    // only if still running.
                    if (running.get()) Log.d(TAG, "$deviceName rtcp listener ended: ${e.message}")
                    break
                }
            }
        }
    }

    private fun onControlClosed(reason: String) {
        Log.d(TAG, "$deviceName control closed: $reason")
        // getAndSet makes onClosed fire at most once and only while streaming; a close during
        // connect does not call it.
        if (running.getAndSet(false)) onClosed?.invoke(reason)
    }

    @Volatile private var requestIdCounter = 1
    /**
     * Ids start at 1 and are shared by all request types.
     */
    private fun nextRequestId() = requestIdCounter++

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    private suspend fun <T> runOnIo(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    /** Summary of RTT and loss since the previous call. */
    fun statsSummary(): String = synchronized(lock) {
        // For an even count the median is the upper middle: with 4 samples it takes index 2.
        val samples = rttSamples.sorted()
        val rtt = if (samples.isEmpty()) "rtt n/a" else {
            val min = samples.first()
            val median = samples[samples.size / 2]
            val max = samples.last()
            String.format("rtt %.0f/%.0f/%.0f ms", min, median, max)
        }
        val report = lastReceiverReport
        val loss = if (report != null) {
            // Converts RTP timestamp units to milliseconds at the offered rate, e.g. 480 at 48000
            // Hz gives 10.0 ms.
            val jitterMs = report.jitter * 1000.0 / sampleRate
            ", lost ${report.cumulativeLost}, jitter %.1f ms".format(jitterMs)
        } else ""
        // RTT samples and loss requests reset on each call, while the last receiver report is
        // kept, so lost and jitter repeat until a new report arrives.
        rttSamples.clear()
        val requests = lossRequests
        lossRequests = 0
        "$rtt, loss requests $requests$loss"
    }

    companion object {
        private const val TAG = "CastStreaming"
        /**
         * Source id on every control message this session sends.
         */
        private const val SENDER_ID = "sender-airaudio"

        private const val NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        private const val NS_RECEIVER = "urn:x-cast:com.google.cast.receiver"
        private const val NS_WEBRTC = "urn:x-cast:com.google.cast.webrtc"

        /**
         * connect launches the first id, and the second is tried once after a LAUNCH_ERROR.
         */
        private const val APP_AUDIO_MIRRORING = "85CDB22F"
        private const val APP_LEGACY_MIRRORING = "0F5096E8"

        private const val LAUNCH_TIMEOUT_MS = 12_000L
        private const val CAPABILITIES_TIMEOUT_MS = 3_000L
        private const val ANSWER_TIMEOUT_MS = 8_000L
        private const val REPORT_INTERVAL_MS = 1_000L
        /**
         * Maximum RTT samples kept between statsSummary calls.
         */
        private const val RTT_WINDOW = 2_000
        private const val MIN_SSRC = 1
        private const val MAX_SSRC = 500_000
    }
}
