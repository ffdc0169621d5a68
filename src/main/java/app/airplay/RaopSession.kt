/*
 * Runs one AirPlay audio session to a single speaker. connect() opens a UDP RtpStream and an RTSP
 * connection, pairs, sends OPTIONS, and then chooses AirPlay 1 (ANNOUNCE/SETUP/RECORD) or AirPlay
 * 2 (binary-plist session and stream SETUP, an optional event channel, an encrypted stream key).
 * In AUTO mode, a failed setup after OPTIONS is torn down and retried once with the other
 * protocol. After setup, a coroutine launched on the caller's scope keeps the session alive:
 * OPTIONS every 15 s for AirPlay 1, or feedback every 2 s for AirPlay 2. sendAudio, setVolume and
 * setDelayMs act on the live session, and disconnect cancels both jobs and closes every channel.
 */
package app.airplay

import android.util.Log
import java.util.Random
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Maintains a single AirPlay session for one target speaker: an RTSP
 * control connection plus a [RtpStream] for the audio UDP path.
 *
 * @param deviceId Identifier passed to pair setup; null or empty uses pair
 *   setup's default.
 * @param protocolMode Which protocol to use; only [AirPlayMode.AUTO]
 *   falls back to the other protocol when setup is refused (see [connect]).
 */
class RaopSession(
    val device: AirPlayDevice,
    private val scope: CoroutineScope,
    val deviceId: String? = null,
    private val protocolMode: AirPlayMode = AirPlayMode.AUTO,
) {
    companion object {
        private const val TAG = "RaopSession"
        private const val KEEPALIVE_INTERVAL_MS = 15_000L
        private const val FEEDBACK_INTERVAL_MS = 2_000L

        /**
         * Lowest AirTunes version in the RTSP `Server:` header
         * (e.g. "AirTunes/990.2.1" → 990) for which AUTO mode picks AirPlay 2.
         */
        const val MIN_AIRTUNES_VERSION = 980

        /**
         * Reads the number between "AirTunes/" and the first dot. "AirTunes/990.2.1" gives 990,
         * which is at least 980, so the result is true. "AirTunes/366.0" gives false. A null
         * header, or one without "AirTunes/", yields an empty string that fails toIntOrNull, so it
         * returns false.
         */
        fun isSupportedServer(serverHeader: String?): Boolean {
            val version = serverHeader?.substringAfter("AirTunes/", "")?.substringBefore('.')
                ?.toIntOrNull() ?: return false
            return version >= MIN_AIRTUNES_VERSION
        }
        /**
         * These three are sent as the "type", "ct" and "audioFormat" values of the AirPlay 2
         * stream SETUP. AUDIO_FORMAT equals 262144.
         */
        private const val RTP_PAYLOAD_TYPE = 96L
        private const val CODEC_ID = 2L
        private const val AUDIO_FORMAT = 1L shl 18
        private const val DEFAULT_DEVICE_ID = "AA:BB:CC:DD:EE:FF" // placeholder sent in the AirPlay 2 session SETUP
    }

    private val rtspClient = RtspClient()
    private val audioStream = RtpStream()
    private val pairing = AirPlayPairing()

    /**
     * Volatile because sendAudio and the keepalive loop read it from other coroutines. It is set
     * only after setup fully succeeds and cleared first thing in disconnect.
     */
    @Volatile private var connected = false
    private var keepAliveJob: Job? = null
    private var feedbackJob: Job? = null
    private var eventChannel: HapEventChannel? = null

    // Decided after OPTIONS: the forced mode, or in AUTO mode the `Server:`
    // header's AirTunes version or a Sonos speaker.
    @Volatile private var useAirPlay2 = false

    // True once OPTIONS succeeded; only then does AUTO mode retry with the other protocol.
    private var optionsDone = false

    /** Current playback volume, linear 0.0..1.0 (see [RtspClient.setVolume]). */
    var volume: Float = 0.5f
        private set

    /** Current playback delay in milliseconds. */
    var delayMs: Int = 0
        private set

    val isConnected: Boolean get() = connected
    val usesAirPlay2: Boolean get() = useAirPlay2

    /**
     * The volume and delayMs set here are reused by setupSession and the stream setup. A forced
     * mode passes a fixed preference, while AUTO passes null so that the Server header decides.
     * Any failure before OPTIONS, or any failure of the retry, propagates to the caller with the
     * session left partly open.
     */
    suspend fun connect(initialTimestamp: Int, volume: Float, delayMs: Int) {
        this.volume = volume
        this.delayMs = delayMs

        val preferAirPlay2: Boolean? = when (protocolMode) {
            AirPlayMode.AIRPLAY1 -> false
            AirPlayMode.AIRPLAY2 -> true
            AirPlayMode.AUTO -> null
        }

        try {
            setupSession(initialTimestamp, preferAirPlay2)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only AUTO mode gets a second try, and only if the failure came after OPTIONS.
            // Pairing or connection errors are rethrown as is. The retry forces the opposite
            // protocol, for example AirPlay 2 refused at stream SETUP leads to AirPlay 1.
            if (optionsDone && preferAirPlay2 == null) {
                // AUTO mode: tear down and try the other protocol once.
                val triedAirPlay2 = useAirPlay2
                Log.w(TAG, "${device.cleanName}: AirPlay ${if (triedAirPlay2) 2 else 1} setup refused (${e.message}) — trying AirPlay ${if (triedAirPlay2) 1 else 2}")
                // Closes the RTSP connection and UDP stream so setupSession can reopen them from
                // scratch.
                teardown()
                setupSession(initialTimestamp, preferAirPlay2 = !triedAirPlay2)
            } else {
                throw e
            }
        }

        connected = true
        // On the AirPlay 2 path, setupAirPlay2 has already started feedback, so this call returns
        // early.
        if (useAirPlay2) startFeedback() else startKeepAlive()
        Log.d(TAG, "Connected ${device.cleanName} (${if (useAirPlay2) "AirPlay 2" else "AirPlay 1"}), delay=${delayMs}ms")
    }

    private suspend fun setupSession(initialTimestamp: Int, preferAirPlay2: Boolean?) {
        // Reset so that a failure before this attempt's OPTIONS is not mistaken for a refused
        // setup.
        optionsDone = false
        audioStream.open()
        rtspClient.connect(device.host, device.port)

        // The key returned by pair setup encrypts the RTSP channel. For AirPlay 2, it also seeds
        // the event channel and the stream key.
        val pairingKey = if (deviceId.isNullOrEmpty()) {
            pairing.pairSetup(rtspClient)
        } else {
            pairing.pairSetup(rtspClient, deviceId)
        }
        rtspClient.enableEncryption(pairingKey)

        // OPTIONS; its `Server:` header decides AirPlay 2 in AUTO mode.
        val response = rtspClient.sendOptions()
        if (!response.isSuccess) throw Exception("OPTIONS failed: ${response.statusCode}")

        val serverHeader = response.headers.entries.firstOrNull { it.key.equals("Server", ignoreCase = true) }?.value
        // A forced preference wins outright. Otherwise AirPlay 2 is used for a supported AirTunes
        // version or any Sonos device.
        useAirPlay2 = preferAirPlay2 ?: (isSupportedServer(serverHeader) || device.isSonos)
        optionsDone = true

        if (useAirPlay2) {
            val reason = when {
                protocolMode != AirPlayMode.AUTO -> "set for this speaker"
                // In AUTO mode, preferAirPlay2 is non-null only on the fallback retry from
                // connect.
                preferAirPlay2 != null -> "AirPlay 1 refused"
                device.isSonos -> "Sonos"
                else -> "$serverHeader needs it"
            }
            Log.i(TAG, "${device.cleanName}: AirPlay 2 audio ($reason)")
            setupAirPlay2(initialTimestamp, pairingKey)
        } else {
            setupAirPlay1(initialTimestamp)
        }

        // Initial volume, best effort.
        runCatching { rtspClient.setVolume(volume) }
    }

    /**
     * Does the same as disconnect, except that connected and keepAliveJob are left unchanged.
     */
    private suspend fun teardown() {
        feedbackJob?.cancel()
        feedbackJob = null
        runCatching { eventChannel?.close() }
        eventChannel = null
        runCatching { rtspClient.disconnect() }
        runCatching { audioStream.stop() }
    }

    private suspend fun setupAirPlay1(initialTimestamp: Int) {
        val announceReply = rtspClient.sendAnnounce(buildSdp())
        if (!announceReply.isSuccess) throw Exception("ANNOUNCE failed: ${announceReply.statusCode}")

        audioStream.start()

        val setupReply = rtspClient.sendSetup(
            audioStream.audioSocketPort,
            audioStream.timingSocketPort,
            audioStream.controlSocketPort,
        )
        if (!setupReply.isSuccess) throw Exception("SETUP failed: ${setupReply.statusCode}")

        // If the reply omits ports, audio goes to the RTSP port, and control and timing get 0.
        val serverPort = rtspClient.parseServerPort(setupReply) ?: device.port
        val controlPort = rtspClient.parseControlPort(setupReply) ?: 0
        val timingPort = rtspClient.parseTimingPort(setupReply) ?: 0
        audioStream.setTarget(device.host, serverPort, controlPort, timingPort)
        // The same RtpStream is reused after an AUTO fallback, so any key that setupAirPlay2 had
        // already set is cleared before unencrypted AirPlay 1 audio.
        audioStream.clearEncryptionKey()

        // The starting sequence number is random in 0..65535, and the timestamp is the caller's.
        audioStream.setInitialSeqAndTimestamp(Random().nextInt(65536), initialTimestamp)
        audioStream.setPlaybackDelay(delayMs)

        val recordReply = rtspClient.sendRecord()
        if (!recordReply.isSuccess) throw Exception("RECORD failed: ${recordReply.statusCode}")
        Log.d(TAG, "${device.cleanName} AirPlay 1 audio port=$serverPort")
    }

    private suspend fun setupAirPlay2(initialTimestamp: Int, pairingKey: ByteArray) {
        audioStream.start()

        // Random 32-bit stream connection ID, also used as the SSRC
        val random = Random()
        // Masking keeps the low 32 bits, giving 0..4294967295. The value also becomes the SSRC and
        // the streamConnectionID.
        val streamID = random.nextLong() and 0xFFFFFFFFL
        rtspClient.updateSessionUrl(device.host, streamID)

        // Session SETUP, body is a binary plist dict
        val sessionUuid = UUID.randomUUID().toString().uppercase()
        val setupBody = BinaryPlist.encodeDict(mapOf(
            "name" to "AirAudio Streamer",
            "deviceID" to DEFAULT_DEVICE_ID,
            "macAddress" to DEFAULT_DEVICE_ID,
            "sessionUUID" to sessionUuid,
            "timingProtocol" to "NTP",
            "timingPort" to audioStream.timingSocketPort.toLong(),
            "isMultiSelectAirPlay" to true,
            "groupContainsGroupLeader" to false,
            "senderSupportsRelay" to false,
            "statsCollectionEnabled" to false,
            "model" to "iPhone14,3",
            "osName" to "iPhone OS",
            "osVersion" to "16.5",
            "osBuildVersion" to "20F66",
            "sourceVersion" to "690.7.1",
        ))
        val setupResponse = rtspClient.sendSetupPlist(setupBody)
        if (!setupResponse.isSuccess) throw Exception("AirPlay 2 session SETUP failed: ${setupResponse.statusCode}")
        // An undecodable body becomes null, which makes eventPort 0 and skips the event channel.
        val responseDict = runCatching { BinaryPlist.decodeDict(setupResponse.body) }.getOrNull()
        val eventPort = (responseDict?.get("eventPort") as? Long)?.toInt() ?: 0

        // The event channel is optional: if all attempts fail, setup only logs a warning and
        // continues.
        if (eventPort > 0) {
            // Event channel: up to 3 attempts, 500 ms apart
            var attempt = 1
            // Attempts run for 1, 2 and 3. Each failed candidate is closed and followed by a 500
            // ms wait, including after the third, so up to 1.5 s is spent waiting.
            while (attempt < 4) {
                val candidate = HapEventChannel(device.host, eventPort, pairingKey)
                val result = runCatching { candidate.start(scope) }
                if (result.isSuccess) {
                    eventChannel = candidate
                    break
                }
                runCatching { candidate.close() }
                delay(500)
                attempt++
            }
            if (eventChannel == null) {
                Log.w(TAG, "${device.cleanName}: event channel didn't connect")
            }
        }

        // The 32-byte key derived from the pairing key is both sent to the speaker as "shk" and
        // installed on the RtpStream, so both ends share it.
        val streamKey = AeadCrypto.deriveKey(pairingKey, "Events-Salt", "Events-Write-Encryption-Key", 32)
        val audioStreamParams = mapOf(
            "type" to RTP_PAYLOAD_TYPE,
            "ct" to CODEC_ID,
            "audioFormat" to AUDIO_FORMAT,
            "audioMode" to "default",
            "spf" to 352L,
            "sr" to 44100L,
            "shk" to streamKey,
            "controlPort" to audioStream.controlSocketPort.toLong(),
            "latencyMin" to 11025L,
            "latencyMax" to 88200L,
            "isMedia" to true,
            "supportsDynamicStreamID" to false,
            "streamConnectionID" to streamID,
        )
        // Stream SETUP; the reply's first stream carries the data and control ports
        val streamSetupBody = BinaryPlist.encodeDict(mapOf("streams" to listOf(audioStreamParams)))
        val streamSetupResponse = rtspClient.sendSetupPlist(streamSetupBody)
        if (!streamSetupResponse.isSuccess) throw Exception("AirPlay 2 stream SETUP failed: ${streamSetupResponse.statusCode}")

        // Only the first entry of "streams" is read. A missing or malformed reply leaves both
        // ports at 0.
        val streamsArray = runCatching { BinaryPlist.decodeDict(streamSetupResponse.body)["streams"] as? List<*> }.getOrNull()
        val streamResponseDict = streamsArray?.firstOrNull() as? Map<String, Any?>
        val audioPort = (streamResponseDict?.get("dataPort") as? Long)?.toInt() ?: 0
        val controlPort = (streamResponseDict?.get("controlPort") as? Long)?.toInt() ?: 0
        // A missing data port throws. In AUTO mode, this sends connect back to AirPlay 1.
        if (audioPort == 0) throw Exception("AirPlay 2 stream SETUP: no data port")

        audioStream.setEncryptionKey(streamKey)
        audioStream.setSsrc(streamID)
        audioStream.setTarget(device.host, audioPort, controlPort, 0)

        val initialSeqNum = random.nextInt(65536)
        audioStream.setInitialSeqAndTimestamp(initialSeqNum, initialTimestamp)
        audioStream.setPlaybackDelay(delayMs)
        // PROGRESS, RTP-Info and FLUSH are best effort. Among the steps after stream SETUP, only a
        // failed RECORD aborts setup.
        runCatching { rtspClient.sendProgress(initialTimestamp, initialTimestamp, initialTimestamp + 26460000) }
        runCatching { rtspClient.sendRtpInfo(initialSeqNum, initialTimestamp) }
        // Feedback is started before RECORD.
        startFeedback()
        val recordResponse = rtspClient.sendRecord()
        if (!recordResponse.isSuccess) throw Exception("AirPlay 2 RECORD failed: ${recordResponse.statusCode}")
        runCatching { rtspClient.sendFlush(initialSeqNum, initialTimestamp) }

        Log.d(TAG, "${device.cleanName} AirPlay 2 audio port=$audioPort control=$controlPort event=$eventPort ssrc=${streamID}")
    }

    private fun startFeedback() {
        // Periodic feedback request while the job is active; failures are only logged.
        if (feedbackJob?.isActive == true) return
        feedbackJob = scope.launch {
            while (isActive) {
                try {
                    rtspClient.sendFeedback()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "${device.cleanName} feedback failed: ${e.message}")
                }
                delay(FEEDBACK_INTERVAL_MS)
            }
        }
    }

    private fun startKeepAlive() {
        keepAliveJob?.cancel()
        keepAliveJob = scope.launch {
            // The loop waits first and then sends OPTIONS. After disconnect clears connected, it
            // exits at the next check even if not cancelled.
            while (isActive && connected) {
                delay(KEEPALIVE_INTERVAL_MS)
                try {
                    rtspClient.sendOptions()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "${device.cleanName} keepalive failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Lines are joined with CRLF, and the trailing empty element gives the body a final CRLF.
     */
    private fun buildSdp(): String {
        // AppleLossless SDP for ANNOUNCE
        return listOf(
            "v=0",
            "o=AirPlayStreamer 0 0 IN IP4 0.0.0.0",
            "s=AirPlayStreamer",
            "c=IN IP4 0.0.0.0",
            "t=0 0",
            "m=audio 0 RTP/AVP 96",
            "a=rtpmap:96 AppleLossless",
            "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100",
            "",
        ).joinToString("\r\n")
    }

    suspend fun sendAudio(timestamp: Int, alacData: ByteArray) {
        // Frames sent before connect finishes or after disconnect are dropped silently.
        if (!connected) return
        audioStream.setTimestamp(timestamp)
        audioStream.sendAudio(alacData)
    }

    suspend fun setVolume(levelLinear: Float) {
        // The value is clamped to 0..1, so 1.3 is stored as 1.0. It is kept even if the RTSP call
        // fails, and it is reused on the next connect.
        volume = levelLinear.coerceIn(0f, 1f)
        runCatching { rtspClient.setVolume(volume) }
    }

    fun setDelayMs(delayMs: Int) {
        this.delayMs = delayMs
        // This is applied to the RtpStream at once, whether or not the session is connected.
        audioStream.setPlaybackDelay(delayMs)
    }

    suspend fun disconnect() {
        // Cleared first so that sendAudio and the keepalive loop stop before the channels close.
        // Each close is wrapped in runCatching, so disconnect does not throw.
        connected = false
        keepAliveJob?.cancel()
        keepAliveJob = null
        feedbackJob?.cancel()
        feedbackJob = null
        runCatching { eventChannel?.close() }
        eventChannel = null
        runCatching { rtspClient.disconnect() }
        runCatching { audioStream.stop() }
        Log.d(TAG, "Disconnected ${device.cleanName}")
    }
}
