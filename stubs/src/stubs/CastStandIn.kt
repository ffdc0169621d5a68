// Stand-in for a Google Cast speaker (not a real device): TLS on its Cast port with a self-signed
// certificate made at start, 4-byte-length CastMessage frames; answers CONNECT, LAUNCH,
// GET_CAPABILITIES, OFFER, PING, SET_VOLUME and STOP; receives the RTP audio, decrypts it
// (AES-128-CTR with the offer's key and IV mask), decodes the Opus, prints what it gets and plays
// it into the room.
package stubs

import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class CastStandIn(private val o: SpeakerOptions) {
    private val address = InetAddress.getByName(o.address)
    private val out = Printer(o.name)

    fun start() {
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers(), null, null) }
        val server = ssl.serverSocketFactory.createServerSocket()
        server.bind(InetSocketAddress(address, o.port))
        thread(name = "cast-accept", isDaemon = true) {
            while (true) {
                val socket = server.accept()
                thread(name = "cast", isDaemon = true) { runCatching { Session(socket).run() } }
            }
        }
    }

    /** A self-signed certificate made by the JDK's keytool, as a real device has its own. */
    private fun keyManagers(): Array<javax.net.ssl.KeyManager> {
        val file = File.createTempFile("castkey", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "cast", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=${o.name}", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin")
            .redirectErrorStream(true).start()
        p.inputStream.readAllBytes()
        check(p.waitFor() == 0) { "keytool failed" }
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "standin".toCharArray()) } }
        return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "standin".toCharArray()) }.keyManagers
    }

    private inner class Session(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream())
        private val output = DataOutputStream(socket.getOutputStream())
        private var volume = 1.0
        private var stream: StreamReceiver? = null
        private val sessionId = "standin-session-" + o.address.substringAfterLast('.')

        fun run() {
            try {
                while (true) {
                    val frame = ByteArray(input.readInt()).also { input.readFully(it) }
                    val msg = Wire.parse(frame)
                    // A frame with a binary payload, such as the device-auth challenge, parses to
                    // an empty payload and is skipped without an answer. A Google Cast device
                    // answers that challenge with a signature from its Google-issued certificate
                    // chain.
                    val json = runCatching { JSONObject(msg.payload) }.getOrNull() ?: continue
                    handle(msg, json)
                }
            } catch (_: Exception) {
            } finally {
                stream?.close()
                runCatching { socket.close() }
            }
        }

        private fun handle(msg: Wire, json: JSONObject) {
            val requestId = json.optInt("requestId")
            when (json.optString("type")) {
                "PING" -> send(msg, json("type" to "PONG"))
                "CONNECT" -> Unit
                "LAUNCH" -> {
                    out.line("LAUNCH ${json.optString("appId")}")
                    send(msg, status(requestId, json.optString("appId")))
                }
                "GET_STATUS" -> send(msg, status(requestId, null))
                "GET_CAPABILITIES" -> send(msg, JSONObject().put("type", "CAPABILITIES_RESPONSE").put("seqNum", json.optInt("seqNum"))
                    .put("capabilities", JSONObject().put("mediaCaps", JSONArray(listOf("audio", "opus")))))
                "OFFER" -> offer(msg, json)
                "SET_VOLUME" -> {
                    // Only volume.level is read. The muted flag that Cast's SET_VOLUME can carry
                    // is ignored, and the status sent back has no muted field.
                    volume = json.optJSONObject("volume")?.optDouble("level", volume) ?: volume
                    stream?.volume = volume
                    out.line("volume %.2f".format(volume))
                    send(msg, status(requestId, APP))
                }
                "STOP" -> {
                    out.line("STOP")
                    stream?.close()
                    stream = null
                    send(msg, status(requestId, null))
                }
            }
        }

        private fun offer(msg: Wire, json: JSONObject) {
            if (!o.answerOffer) {
                out.line("OFFER ignored")
                return
            }
            // The first supported stream is always taken, whatever its codec. A Cast receiver
            // picks, from the offered streams, one it can decode.
            val source = json.getJSONObject("offer").getJSONArray("supportedStreams").getJSONObject(0)
            val receiver = StreamReceiver(
                hex(source.getString("aesKey")), hex(source.getString("aesIvMask")),
                source.getInt("sampleRate"), source.getInt("channels"), source.optInt("targetDelay", 200),
            ).also { stream?.close(); stream = it }
            receiver.volume = volume
            out.line("OFFER ${source.getString("codecName")} ${source.getInt("sampleRate")} Hz, target delay ${source.optInt("targetDelay")} ms → ANSWER udp ${receiver.port}")
            send(msg, JSONObject().put("type", "ANSWER").put("seqNum", json.optInt("seqNum")).put("result", "ok")
                .put("answer", JSONObject().put("udpPort", receiver.port).put("sendIndexes", JSONArray(listOf(0)))
                    .put("ssrcs", JSONArray(listOf(source.optLong("ssrc") + 1)))))
        }

        private fun status(requestId: Int, appId: String?): JSONObject {
            val apps = JSONArray()
            if (appId != null) apps.put(JSONObject().put("appId", appId).put("sessionId", sessionId).put("transportId", sessionId)
                .put("displayName", "Mirroring"))
            return JSONObject().put("type", "RECEIVER_STATUS").put("requestId", requestId)
                .put("status", JSONObject().put("applications", apps).put("volume", JSONObject().put("level", volume)))
        }

        private fun json(vararg pairs: Pair<String, Any>) = JSONObject(pairs.toMap())

        @Synchronized
        private fun send(to: Wire, payload: JSONObject) {
            val bytes = Wire(to.destination, to.source, to.namespace, payload.toString()).serialize()
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }
    }

    /** The UDP side of one accepted offer. */
    private inner class StreamReceiver(
        private val key: ByteArray,
        private val ivMask: ByteArray,
        private val sampleRate: Int,
        private val channels: Int,
        private val targetDelayMs: Int,
    ) {
        private val socket = DatagramSocket(InetSocketAddress(address, 0))
        val port get() = socket.localPort
        @Volatile var volume = 1.0
        private val decoder = OpusDecoder(sampleRate, channels)
        private val stats = Stats(out)
        private var lastFrameId = -1L
        private var anchorRtp = -1L
        private var anchorMicros = 0L
        private val fragments = sortedMapOf<Int, ByteArray>()

        init {
            thread(isDaemon = true) { runCatching { receive() } }
        }

        private fun receive() {
            val buf = ByteArray(2048)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                socket.receive(p)
                val arrivedMicros = Room.nowMicros()
                // Nothing is ever sent back on this socket, so no receiver reports or
                // retransmission requests go out, as they would from a Cast streaming receiver.
                if (p.length < 19 || (buf[1].toInt() and 0x7F) != 127) continue   // RTCP and others
                val rtp = AirPlayStandIn.readUInt32(buf, 4)
                val frameId = fullFrameId(buf[13].toInt() and 0xFF)
                val fragment = ((buf[14].toInt() and 0xFF) shl 8) or (buf[15].toInt() and 0xFF)
                val lastFragment = ((buf[16].toInt() and 0xFF) shl 8) or (buf[17].toInt() and 0xFF)
                fragments[fragment] = buf.copyOfRange(19, p.length)
                if (fragments.size <= lastFragment) continue
                val encrypted = ByteArrayOutputStream().apply { fragments.values.forEach { write(it) } }.toByteArray()
                fragments.clear()
                val opus = decrypt(frameId, encrypted)
                val pcm = ShortArray(5760 * channels)
                val n = decoder.decode(opus, 0, opus.size, pcm, 0, 5760, false)
                val at44 = resampleTo44k(pcm, n)
                stats.packet(at44, volume)
                // Frames sound by their RTP time, the first one the target delay after it arrived.
                if (anchorRtp < 0) { anchorRtp = rtp; anchorMicros = arrivedMicros + (targetDelayMs + o.latencyMs) * 1000L }
                Room.play(o.room, anchorMicros + (rtp - anchorRtp) * 1_000_000 / sampleRate, at44, volume)
            }
        }

        /** The wire carries a frame id's low 8 bits; the cipher uses the whole one. */
        private fun fullFrameId(low: Int): Long {
            if (lastFrameId < 0) { lastFrameId = low.toLong(); return lastFrameId }
            var id = (lastFrameId and 0xFFL.inv()) or low.toLong()
            if (id < lastFrameId - 128) id += 256
            lastFrameId = id
            return id
        }

        private fun decrypt(frameId: Long, data: ByteArray): ByteArray {
            val iv = ByteArray(16)
            iv[8] = (frameId shr 24).toByte(); iv[9] = (frameId shr 16).toByte(); iv[10] = (frameId shr 8).toByte(); iv[11] = frameId.toByte()
            for (i in iv.indices) iv[i] = (iv[i].toInt() xor ivMask[i].toInt()).toByte()
            return Cipher.getInstance("AES/CTR/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                doFinal(data)
            }
        }

        /** Interleaved stereo at 44.1 kHz, by linear interpolation. */
        private fun resampleTo44k(pcm: ShortArray, frames: Int): ShortArray {
            val outFrames = (frames.toLong() * 44100 / sampleRate).toInt()
            return ShortArray(outFrames * 2) { i ->
                val pos = (i / 2) * sampleRate.toDouble() / 44100
                val j = pos.toInt().coerceAtMost(frames - 1)
                val ch = if (channels == 2) i % 2 else 0
                val a = pcm[j * channels + ch]
                val b = pcm[minOf(j + 1, frames - 1) * channels + ch]
                (a + (b - a) * (pos - j)).toInt().toShort()
            }
        }

        fun close() {
            runCatching { socket.close() }
            stats.close()
        }
    }

    private companion object {
        const val APP = "85CDB22F"
        fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}

/** A CastMessage on the wire: protobuf fields 2 source, 3 destination, 4 namespace, 6 UTF-8 payload. */
class Wire(val source: String, val destination: String, val namespace: String, val payload: String) {
    fun serialize(): ByteArray {
        val out = ByteArrayOutputStream()
        fun varint(v: Long) { var x = v; while (x >= 0x80) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt()) }
        fun string(field: Int, s: String) { val b = s.toByteArray(); varint((field shl 3 or 2).toLong()); varint(b.size.toLong()); out.write(b) }
        varint(1 shl 3); varint(0)
        string(2, source); string(3, destination); string(4, namespace)
        varint(5 shl 3); varint(0)
        string(6, payload)
        return out.toByteArray()
    }

    companion object {
        fun parse(b: ByteArray): Wire {
            var i = 0
            fun varint(): Long { var v = 0L; var shift = 0; while (true) { val x = b[i++].toInt() and 0xFF; v = v or ((x and 0x7F).toLong() shl shift); if (x < 0x80) return v; shift += 7 } }
            val fields = mutableMapOf<Int, String>()
            while (i < b.size) {
                val tag = varint().toInt()
                when (tag and 7) {
                    0 -> varint()
                    2 -> { val len = varint().toInt(); fields[tag shr 3] = String(b, i, len); i += len }
                    else -> return Wire(fields[2].orEmpty(), fields[3].orEmpty(), fields[4].orEmpty(), fields[6].orEmpty())
                }
            }
            return Wire(fields[2].orEmpty(), fields[3].orEmpty(), fields[4].orEmpty(), fields[6].orEmpty())
        }
    }
}
