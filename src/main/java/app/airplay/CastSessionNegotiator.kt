package app.airplay

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Cast mirroring session offer/answer.
 *
 * The sender's OFFER message declares one `audio_source`; the receiver's ANSWER
 * carries the allocated RTP port plus `sendIndexes`/`ssrcs`.
 *
 * [buildOffer] and [parseAnswer] are network-free and unit-testable.
 */
object CastSessionNegotiator {

    /** RTP audio payload type advertised in the offer. */
    const val RTP_PAYLOAD_TYPE = 127

    /** Default playout delay advertised to the receiver, and its cap. */
    const val DEFAULT_DELAY_MS = 200
    /**
     * buildOffer clamps the requested delay to this value, so 5000 is advertised as 2000 and a
     * negative delay as 0.
     */
    const val MAX_DELAY_MS = 2000

    /** Cast Mirroring application ID. */
    const val APP_ID = "85CDB22F"
    const val ALT_APP_ID = "0F5096E8"

    /** Audio codecs that can be offered, with their samples per frame. */
    enum class AudioCodec(val codecName: String, val samplesPerFrame: Int) {
        AAC("aac", 1024),
        OPUS("opus", 960);

        companion object {
            /**
             * Matching ignores case, so "AAC" and "Aac" both give AAC; an unknown name gives null
             * rather than a default.
             */
            fun fromName(name: String): AudioCodec? =
                entries.firstOrNull { it.codecName.equals(name, ignoreCase = true) }
        }
    }

    /**
     * Parses the receiver status JSON and returns the advertised `mediaCaps`
     * array. Returns empty list on any parse failure.
     */
    fun parseMediaCaps(statusJson: String): List<String> {
        // Any malformed JSON or a non-string entry in mediaCaps falls through to an empty list
        // instead of throwing.
        return runCatching {
            val doc = JSONObject(statusJson)
            val capabilities = doc.optJSONObject("capabilities") ?: return emptyList()
            val arr = capabilities.optJSONArray("mediaCaps") ?: return emptyList()
            List(arr.length()) { arr.getString(it) }
        }.getOrDefault(emptyList())
    }

    /**
     * Picks the codec from the receiver's media capabilities, preferring AAC
     * over Opus, and AAC when neither is listed.
     */
    fun parseCodec(mediaCaps: List<String>): AudioCodec {
        val hasAac = mediaCaps.any { it.equals("aac", ignoreCase = true) }
        val hasOpus = mediaCaps.any { it.equals("opus", ignoreCase = true) }
        // An empty or unrecognised list still yields AAC, so callers always get a codec to offer.
        return when {
            hasAac  -> AudioCodec.AAC
            hasOpus -> AudioCodec.OPUS
            else    -> AudioCodec.AAC
        }
    }

    /**
     * sendIndexes and ssrcs are empty when the answer omits them; only udpPort is required.
     */
    data class Answer(val udpPort: Int, val sendIndexes: List<Int>, val ssrcs: List<Long>) {
        /** True when the streams bind to the first audio_source (index 0). */
        fun sendsIndexZero(): Boolean = 0 in sendIndexes
    }

    /**
     * Builds the stringified OFFER JSON.
     *
     * @param seqNum the json `seqNum` value
     * @param codec the audio codec to advertise (its codecName goes into the offer)
     * @param sampleRate advertised RTP audio sample rate (e.g. 48000)
     * @param channels advertised channel count (e.g. 2)
     * @param ssrc distinct audio SSRC for this stream
     * @param aesKey the `aesKey` value
     * @param aesIvMask the `aesIvMask` value
     * @param delayMs playout delay advertised to the receiver, clamped to [0, MAX_DELAY_MS]
     * @param bitRate encoder bitrate advertised to the receiver (default 128000)
     */
    fun buildOffer(
        seqNum: Int,
        codec: AudioCodec,
        sampleRate: Int,
        channels: Int,
        ssrc: Long,
        aesKey: String,
        aesIvMask: String,
        delayMs: Int = DEFAULT_DELAY_MS,
        bitRate: Int = 128000,
    ): String {
        // The same clamped value feeds both storeTime and targetDelay, keeping the two fields
        // equal.
        val delay = delayMs.coerceIn(0, MAX_DELAY_MS)
        val audioSource = JSONObject()
        // The offer has exactly one stream, so the answer's sendIndexes can only meaningfully
        // refer to index 0.
        audioSource.put("index", 0)
        audioSource.put("type", "audio_source")
        audioSource.put("codecName", codec.codecName)
        audioSource.put("rtpProfile", "cast")
        audioSource.put("rtpPayloadType", RTP_PAYLOAD_TYPE)
        audioSource.put("ssrc", ssrc)
        audioSource.put("bitRate", bitRate)
        audioSource.put("sampleRate", sampleRate)
        // The time base follows the sample rate, e.g. 48000 gives "1/48000", so RTP timestamps
        // count samples.
        audioSource.put("timeBase", "1/$sampleRate")
        audioSource.put("channels", channels)
        audioSource.put("aesKey", aesKey)
        audioSource.put("aesIvMask", aesIvMask)
        audioSource.put("receiverRtcpEventLog", false)
        audioSource.put("storeTime", delay)
        audioSource.put("targetDelay", delay)

        val offer = JSONObject()
        offer.put("castMode", "mirroring")
        offer.put("supportedStreams", JSONArray().put(audioSource))

        val root = JSONObject()
        root.put("type", "OFFER")
        root.put("seqNum", seqNum)
        root.put("offer", offer)
        return root.toString()
    }

    /**
     * Parses an ANSWER message; returns null if it is not a valid ANSWER or has
     * no positive `udpPort`.
     */
    fun parseAnswer(messageJson: String): Answer? {
        return runCatching {
            val root = JSONObject(messageJson)
            // The early returns inside runCatching exit parseAnswer directly with null; getOrNull
            // covers malformed JSON.
            if (root.optString("type") != "ANSWER") return null
            val answer = root.optJSONObject("answer") ?: return null
            // A missing or non-numeric udpPort becomes -1 and is rejected by the positive-port
            // check below.
            val udpPort = answer.optInt("udpPort", -1)
            if (udpPort <= 0) return null
            Answer(
                udpPort = udpPort,
                sendIndexes = parseSendIndexes(answer.optJSONArray("sendIndexes")),
                ssrcs = parseSsrcs(answer.optJSONArray("ssrcs")),
            )
        }.getOrNull()
    }

    private fun parseSendIndexes(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        // A non-integer element throws here, which runCatching in parseAnswer turns into a null
        // answer.
        return List(arr.length()) { arr.getInt(it) }
    }

    private fun parseSsrcs(arr: JSONArray?): List<Long> {
        if (arr == null) return emptyList()
        return List(arr.length()) { arr.getLong(it) }
    }
}
