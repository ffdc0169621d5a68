// Stand-in for an AirPlay speaker (not a real device): answers pair-setup (SRP-6a with the PIN
// 3939 or its password), the encrypted control channel, OPTIONS, the AirPlay 1 requests
// (ANNOUNCE, SETUP, RECORD) and the AirPlay 2 ones (binary-plist SETUPs, RECORD), SET_PARAMETER,
// FLUSH and POST /feedback; receives the RTP audio (ChaCha20-Poly1305 with the stream key on
// AirPlay 2; uncompressed ALAC), prints what it gets and plays it into the room.
package stubs

import app.airplay.AeadCrypto
import app.airplay.BinaryPlist
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.concurrent.thread

class AirPlayStandIn(private val o: SpeakerOptions) {
    private val address = InetAddress.getByName(o.address)
    private val random = SecureRandom()
    private val out = Printer(o.name)

    fun start() {
        val server = ServerSocket()
        server.bind(InetSocketAddress(address, o.port))
        thread(name = "rtsp-accept", isDaemon = true) {
            while (true) {
                val socket = server.accept()
                thread(name = "rtsp", isDaemon = true) { runCatching { Session(socket).run() } }
            }
        }
    }

    /** One control connection and the stream it sets up. */
    private inner class Session(private val socket: Socket) {
        private val input = BufferedInputStream(socket.getInputStream())
        private val output: OutputStream = socket.getOutputStream()
        private var readKey: ByteArray? = null
        private var writeKey: ByteArray? = null
        private var readSeq = 0L
        private var writeSeq = 0L
        private var block = ByteArray(0)
        private var blockPos = 0
        private var srp: SrpServer? = null
        private var audio: AudioReceiver? = null
        private var events: ServerSocket? = null
        /** The volume last set, for the streams set up later. */
        private var pendingVolume = 0.5

        fun run() {
            try {
                while (true) {
                    val requestLine = readLine() ?: break
                    if (requestLine.isEmpty()) continue
                    val headers = linkedMapOf<String, String>()
                    while (true) {
                        val line = readLine() ?: break
                        if (line.isEmpty()) break
                        val colon = line.indexOf(':')
                        if (colon > 0) headers.putIfAbsent(line.substring(0, colon).trim().lowercase(), line.substring(colon + 1).trim())
                    }
                    val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0).also { for (i in it.indices) it[i] = readByte().toByte() }
                    val (method, path) = requestLine.split(" ").let { it[0] to it.getOrElse(1) { "" } }
                    handle(method, path, headers, body)
                }
            } finally {
                audio?.close()
                runCatching { events?.close() }
                runCatching { socket.close() }
                if (audio != null) out.line("session ended")
            }
        }

        private fun handle(method: String, path: String, headers: Map<String, String>, body: ByteArray) {
            val cseq = headers["cseq"] ?: "0"
            when {
                method == "POST" && path == "/pair-setup" -> pairSetup(cseq, body)
                method == "OPTIONS" -> reply(cseq, 200, mapOf("Public" to "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER, POST, GET",
                    "Server" to "AirTunes/${o.version}"))
                // AirPlay 1 audio is taken as unencrypted. Only the rtpmap line of the ANNOUNCE
                // body is read, and its rsaaeskey and aesiv lines are ignored. A RAOP receiver
                // uses the key and IV in those lines to decrypt the audio.
                method == "ANNOUNCE" -> { out.line("AirPlay 1: ANNOUNCE ${String(body).lines().firstOrNull { it.startsWith("a=rtpmap") }}"); reply(cseq, 200) }
                method == "SETUP" && headers["content-type"] == "application/x-apple-binary-plist" -> setupBinary(cseq, body)
                method == "SETUP" -> setupTransport(cseq, headers["transport"].orEmpty())
                method == "RECORD" -> { out.line("RECORD"); reply(cseq, 200, mapOf("Audio-Latency" to "11025")) }
                method == "SET_PARAMETER" -> { setParameter(headers["content-type"], body); reply(cseq, 200) }
                // FLUSH here only prints and answers, and the stream's receiver keeps running as
                // before. An AirPlay receiver drops the audio it holds from the flush point on.
                method == "FLUSH" -> { out.line("FLUSH ${headers["rtp-info"].orEmpty()}"); reply(cseq, 200) }
                method == "POST" && path == "/feedback" -> reply(cseq, 200)
                method == "TEARDOWN" -> { reply(cseq, 200); audio?.close(); audio = null }
                else -> reply(cseq, 200)
            }
        }

        private fun pairSetup(cseq: String, body: ByteArray) {
            val tlv = app.airplay.Tlv.decode(body)
            when (tlv[6]?.firstOrNull()?.toInt()) {
                1 -> {
                    val server = SrpServer(o.password ?: "3939", random)
                    srp = server
                    reply(cseq, 200, body = app.airplay.Tlv.encode(6 to byteArrayOf(2), 2 to server.salt, 3 to server.publicKey))
                }
                3 -> {
                    val server = srp ?: return reply(cseq, 470)
                    val proof = server.verify(tlv[3] ?: ByteArray(0), tlv[4] ?: ByteArray(0))
                    if (proof == null) {
                        out.line("pair-setup refused: wrong password")
                        reply(cseq, 200, body = app.airplay.Tlv.encode(6 to byteArrayOf(4), 7 to byteArrayOf(2)))
                    } else {
                        reply(cseq, 200, body = app.airplay.Tlv.encode(6 to byteArrayOf(4), 4 to proof))
                        readKey = AeadCrypto.deriveKey(server.sessionKey, "Control-Salt", "Control-Write-Encryption-Key", 32)
                        writeKey = AeadCrypto.deriveKey(server.sessionKey, "Control-Salt", "Control-Read-Encryption-Key", 32)
                        out.line("paired; control channel encrypted")
                    }
                }
                else -> reply(cseq, 400)
            }
        }

        private fun setupTransport(cseq: String, transport: String) {
            fun port(name: String) = Regex("$name=(\\d+)").find(transport)?.groupValues?.get(1)?.toInt() ?: 0
            val receiver = AudioReceiver(null).also { audio?.close(); audio = it }
            receiver.senderControlPort = port("control_port")
            out.line("AirPlay 1: SETUP (audio port ${receiver.dataPort})")
            reply(cseq, 200, mapOf(
                "Transport" to "RTP/AVP/UDP;unicast;mode=record;server_port=${receiver.dataPort};control_port=${receiver.controlPort};timing_port=${receiver.controlPort}",
                "Session" to "1"))
        }

        private fun setupBinary(cseq: String, body: ByteArray) {
            if (!o.airPlay2) {
                out.line("AirPlay 2 SETUP refused")
                return reply(cseq, 400)
            }
            val dict = BinaryPlist.decodeDict(body)
            val streams = dict["streams"] as? List<*>
            if (streams == null) {
                val ev = ServerSocket().apply { bind(InetSocketAddress(address, 0)) }
                events = ev
                thread(isDaemon = true) { runCatching { while (true) ev.accept() } }
                out.line("AirPlay 2: session SETUP")
                reply(cseq, 200, mapOf("Content-Type" to "application/x-apple-binary-plist"),
                    BinaryPlist.encodeDict(mapOf("eventPort" to ev.localPort.toLong(), "timingPort" to 0L)))
            } else {
                val stream = streams.first() as Map<*, *>
                val receiver = AudioReceiver(stream["shk"] as? ByteArray).also { audio?.close(); audio = it }
                receiver.senderControlPort = (stream["controlPort"] as? Long)?.toInt() ?: 0
                out.line("AirPlay 2: stream SETUP (audio port ${receiver.dataPort})")
                reply(cseq, 200, mapOf("Content-Type" to "application/x-apple-binary-plist"), BinaryPlist.encodeDict(mapOf(
                    "streams" to listOf(mapOf("type" to 96L, "dataPort" to receiver.dataPort.toLong(), "controlPort" to receiver.controlPort.toLong())))))
            }
        }

        private fun setParameter(type: String?, body: ByteArray) {
            // Only text/parameters bodies are read. Metadata, artwork or progress sent with other
            // content types still get 200 but are dropped, while an AirPlay receiver can use them.
            if (type != "text/parameters") return
            for (line in String(body).lines()) {
                if (line.startsWith("volume:")) {
                    val db = line.substringAfter(':').trim().toDouble()
                    // The -30 to 0 dB range maps onto 0..1 and -144 means mute, as in AirPlay. The
                    // mapping is linear in dB, though, so -15 dB gives 0.5 rather than the
                    // amplitude of about 0.18 that -15 dB stands for.
                    val linear = if (db <= -144.0) 0.0 else ((db + 30.0) / 30.0).coerceIn(0.0, 1.0)
                    audio?.volume = linear
                    pendingVolume = linear
                    out.line("volume %.1f dB (%.2f)".format(db, linear))
                }
            }
        }

        private fun reply(cseq: String, status: Int, headers: Map<String, String> = emptyMap(), body: ByteArray = ByteArray(0)) {
            val text = StringBuilder("RTSP/1.0 $status ${if (status == 200) "OK" else "Error"}\r\nCSeq: $cseq\r\n")
            headers.forEach { (k, v) -> text.append("$k: $v\r\n") }
            text.append("Content-Length: ${body.size}\r\n\r\n")
            val bytes = text.toString().toByteArray() + body
            val key = writeKey
            if (key == null) output.write(bytes) else {
                var off = 0
                while (off < bytes.size) {
                    val len = minOf(1024, bytes.size - off)
                    val lenBuf = byteArrayOf((len and 0xFF).toByte(), (len shr 8).toByte())
                    output.write(lenBuf)
                    output.write(AeadCrypto.encrypt(key, AeadCrypto.nonceFromCounter(writeSeq++), lenBuf, bytes.copyOfRange(off, off + len)))
                    off += len
                }
            }
            output.flush()
        }

        private fun readByte(): Int {
            val key = readKey ?: return input.read().also { if (it < 0) throw java.io.EOFException() }
            if (blockPos >= block.size) {
                val lenBuf = input.readNBytes(2)
                if (lenBuf.size < 2) throw java.io.EOFException()
                val len = (lenBuf[0].toInt() and 0xFF) or ((lenBuf[1].toInt() and 0xFF) shl 8)
                block = AeadCrypto.decrypt(key, AeadCrypto.nonceFromCounter(readSeq++), lenBuf, input.readNBytes(len + 16))
                blockPos = 0
            }
            return block[blockPos++].toInt() and 0xFF
        }

        private fun readLine(): String? {
            val sb = StringBuilder()
            while (true) {
                val b = try { readByte() } catch (e: java.io.EOFException) { return if (sb.isEmpty()) null else sb.toString() }
                if (b == '\n'.code) return sb.toString().removeSuffix("\r")
                sb.append(b.toChar())
            }
        }

        /** The RTP audio and control sockets of one stream. */
        private inner class AudioReceiver(private val key: ByteArray?) {
            private val data = DatagramSocket(InetSocketAddress(address, 0))
            private val control = DatagramSocket(InetSocketAddress(address, 0))
            val dataPort get() = data.localPort
            val controlPort get() = control.localPort
            var senderControlPort = 0
            @Volatile var volume = pendingVolume
            @Volatile private var syncRtp = 0L
            @Volatile private var syncEpochMicros = 0L
            @Volatile private var lastBuffer = -1L
            private val stats = Stats(out)

            init {
                thread(isDaemon = true) { runCatching { receiveAudio() } }
                thread(isDaemon = true) { runCatching { receiveControl() } }
            }

            private fun receiveControl() {
                val buf = ByteArray(64)
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    control.receive(p)
                    val type = buf[1].toInt() and 0x7F
                    // Only sync packets are read. Resent packets are dropped and no resend request
                    // is ever sent, so lost packets stay lost. An AirPlay receiver asks the
                    // sender's control port to resend them.
                    if (type != 0x54 && type != 0x57) continue
                    val rtpPlaying = readUInt32(buf, 4)
                    val ntpSec = readUInt32(buf, 8)
                    val ntpFrac = readUInt32(buf, 12)
                    val rtpNow = readUInt32(buf, 16)
                    syncRtp = rtpPlaying
                    syncEpochMicros = (ntpSec - 2208988800L) * 1_000_000 + (ntpFrac * 1_000_000 shr 32)
                    // What the sender keeps in hand: its buffer plus the delay set for this speaker.
                    val buffer = (rtpNow - rtpPlaying) * 1000 / 44100
                    if (buffer != lastBuffer) {
                        lastBuffer = buffer
                        out.line("sync: plays audio ${buffer} ms after it is sent")
                    }
                }
            }

            private fun receiveAudio() {
                val buf = ByteArray(4096)
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    data.receive(p)
                    val packet = buf.copyOf(p.length)
                    val rtp = readUInt32(packet, 4)
                    val payload = if (key == null) packet.copyOfRange(12, packet.size) else {
                        val nonce = ByteArray(12).also { packet.copyInto(it, 4, packet.size - 8, packet.size) }
                        AeadCrypto.decrypt(key, nonce, packet.copyOfRange(4, 12), packet.copyOfRange(12, packet.size - 8))
                    }
                    val pcm = decodeAlac(payload)
                    stats.packet(pcm, volume)
                    if (syncEpochMicros == 0L) continue
                    val playAt = syncEpochMicros + (rtp - syncRtp) * 1_000_000 / 44100 + o.latencyMs * 1000L
                    Room.play(o.room, playAt, pcm, volume)
                }
            }

            fun close() {
                runCatching { data.close() }
                runCatching { control.close() }
                stats.close()
            }
        }
    }

    companion object {
        fun readUInt32(b: ByteArray, off: Int): Long =
            ((b[off].toLong() and 0xFF) shl 24) or ((b[off + 1].toLong() and 0xFF) shl 16) or
                ((b[off + 2].toLong() and 0xFF) shl 8) or (b[off + 3].toLong() and 0xFF)

        /** Interleaved 16-bit stereo out of an uncompressed ALAC packet. */
        fun decodeAlac(p: ByteArray): ShortArray {
            var bit = 0
            fun bits(n: Int): Int {
                var v = 0
                repeat(n) {
                    v = (v shl 1) or ((p[bit shr 3].toInt() shr (7 - (bit and 7))) and 1)
                    bit++
                }
                return v
            }
            bits(3 + 4 + 12)
            // The flag bit that marks an ALAC frame as not compressed is never checked. A
            // compressed frame, which an ALAC decoder would expand, is read here as raw 16-bit
            // samples.
            val flags = bits(4)
            val frames = if (flags and 8 != 0) bits(16).shl(16) or bits(16) else 352
            return ShortArray(frames * 2) { bits(16).toShort() }
        }
    }
}

/** The speaker side of SRP-6a as HAP's pair-setup uses it (3072-bit group, g = 5, SHA-512). */
class SrpServer(password: String, random: SecureRandom) {
    private val n = BigInteger(N_HEX, 16)
    private val g = BigInteger.valueOf(5)
    private val padLength = 384
    val salt = ByteArray(16).also { random.nextBytes(it) }
    private val b = BigInteger(256, random)
    private val v: BigInteger
    val publicKey: ByteArray
    private val bPub: BigInteger
    var sessionKey = ByteArray(0)
        private set

    init {
        val x = BigInteger(1, h(salt, h("Pair-Setup:$password".toByteArray())))
        v = g.modPow(x, n)
        val k = BigInteger(1, h(pad(n), pad(g)))
        bPub = k.multiply(v).add(g.modPow(b, n)).mod(n)
        publicKey = unsigned(bPub)
    }

    /** The speaker's proof when the client's [proof] shows it knows the password; else null. */
    fun verify(clientA: ByteArray, proof: ByteArray): ByteArray? {
        val a = BigInteger(1, clientA)
        if (a.mod(n).signum() == 0) return null
        val u = BigInteger(1, h(pad(a), pad(bPub)))
        val s = a.multiply(v.modPow(u, n)).mod(n).modPow(b, n)
        val key = h(unsigned(s))
        val hn = h(unsigned(n))
        val hg = h(unsigned(g))
        val expected = h(ByteArray(hn.size) { (hn[it].toInt() xor hg[it].toInt()).toByte() }, h("Pair-Setup".toByteArray()),
            salt, unsigned(a), publicKey, key)
        if (!MessageDigest.isEqual(expected, proof)) return null
        sessionKey = key
        return h(unsigned(a), proof, key)
    }

    private fun h(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").run { parts.forEach { update(it) }; digest() }
    private fun unsigned(x: BigInteger): ByteArray = x.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
    private fun pad(x: BigInteger): ByteArray = unsigned(x).let { ByteArray(padLength - it.size) + it }

    private companion object {
        const val N_HEX = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
            "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
            "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
            "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
            "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
            "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
            "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
            "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF"
    }
}
