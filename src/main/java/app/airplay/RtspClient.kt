package app.airplay

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Builds the User-Agent header from the sender's source version. */
internal object UserAgent {
    /**
     * config is inserted as is: 690.7.1 gives AirPlay/690.7.1.
     */
    fun getUserAgent(config: String): String = "AirPlay/$config"
}

/**
 * The RTSP/HTTP control connection to one AirPlay speaker. Requests on one connection go out one
 * at a time, so keepalive and feedback may run beside the others. After [enableEncryption] both
 * directions are framed as on the HAP event channel: a 2-byte little-endian length, then that
 * many bytes ChaCha20-Poly1305-sealed with the length as associated data and a counter nonce.
 */
class RtspClient {
    companion object {
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 10_000
        /**
         * Plaintext per sealed block: a 2500-byte request goes out as blocks of 1024, 1024 and
         * 452.
         */
        private const val MAX_BLOCK = 1024
        /**
         * Poly1305 tag appended to each sealed block.
         */
        private const val TAG_LENGTH = 16
    }

    /** The sender's source version, named in the User-Agent header. */
    val userAgentConfig = "690.7.1"

    var encrypted = false
        private set

    /** The RTSP session id the speaker gave in its SETUP reply, if any. */
    var sessionId: String? = null
        private set

    /**
     * A coroutine Mutex, so the lock can be held across the suspending I/O.
     */
    private val lock = Mutex()
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var sessionUrl = "*"
    /**
     * Reset on each connect, so the first request sends CSeq 1.
     */
    private var cseq = 0
    /**
     * rtpSeq and rtpTime are kept from sendRtpInfo so RECORD repeats the same values.
     */
    private var rtpSeq = 0
    private var rtpTime = 0

    private var readKey = ByteArray(0)
    private var writeKey = ByteArray(0)
    /**
     * Nonce counters; each direction counts its own blocks from 0 after enableEncryption.
     */
    private var readSeq = 0L
    private var writeSeq = 0L
    /**
     * Decrypted block being read out; blockPos is the next unread byte.
     */
    private var block = ByteArray(0)
    private var blockPos = 0

    suspend fun connect(host: String, port: Int) = withContext(Dispatchers.IO) {
        val s = Socket()
        s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        // A read that waits 10 s throws SocketTimeoutException.
        s.soTimeout = READ_TIMEOUT_MS
        s.tcpNoDelay = true
        socket = s
        input = BufferedInputStream(s.getInputStream())
        output = s.getOutputStream()
        encrypted = false
        sessionId = null
        cseq = 0
        // A random path per connection until updateSessionUrl replaces it; it names the local
        // address, not the speaker.
        sessionUrl = "rtsp://${s.localAddress.hostAddress}/${Random().nextInt(Int.MAX_VALUE)}"
    }

    fun disconnect() {
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
        // Keys and counters are left as they are; enableEncryption resets them.
        encrypted = false
    }

    /** From here on every request and reply is sealed with keys derived from the pairing's [key]. */
    fun enableEncryption(key: ByteArray) {
        // The write key seals our requests and the read key opens replies; swapping the labels
        // breaks both directions.
        writeKey = AeadCrypto.deriveKey(key, "Control-Salt", "Control-Write-Encryption-Key", 32)
        readKey = AeadCrypto.deriveKey(key, "Control-Salt", "Control-Read-Encryption-Key", 32)
        // Counters restart so the first block each way uses nonce 0.
        readSeq = 0
        writeSeq = 0
        // Drops any buffered plaintext, so bytes from before the switch are never served as
        // decrypted data.
        block = ByteArray(0)
        blockPos = 0
        encrypted = true
    }

    fun setSessionId(id: String) {
        sessionId = id
    }

    /** AirPlay 2 requests name the stream: rtsp://host/streamId. */
    fun updateSessionUrl(host: String, id: Long) {
        sessionUrl = "rtsp://$host/$id"
    }

    suspend fun executeRequest(
        command: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray? = null,
    ): RtspBinaryResponse = lock.withLock {
        withContext(Dispatchers.IO) {
            // The request pieces set their own Content-Length; SendRequest writes the one that counts.
            val all = headers.filterKeys { !it.equals("Content-Length", true) } + ("CSeq" to (++cseq).toString())
            // "*" is replaced by the session URL; any other path is sent as given.
            with(SendRequest) { runSuspend(command, if (path == "*") sessionUrl else path, all, body) }
        }
    }

    suspend fun executeTextRequest(
        command: String,
        path: String,
        headers: Map<String, String>,
        body: String? = null,
    ): RtspResponse {
        val r = executeRequest(command, path, headers, body?.toByteArray(Charsets.UTF_8))
        // Both body directions are UTF-8.
        return RtspResponse(r.statusCode, r.headers, String(r.body, Charsets.UTF_8))
    }

    /** POSTs [body] and returns the reply's body; a reply other than 2xx throws with its status. */
    suspend fun post(path: String, body: ByteArray, contentType: String): ByteArray {
        val (status, reply) = postForResult(path, body, contentType)
        if (status !in 200..299) throw IOException("POST $path failed: HTTP $status")
        return reply
    }

    suspend fun postForResult(path: String, body: ByteArray, contentType: String): Pair<Int, ByteArray> {
        val r = executeRequest("POST", path, mapOf("Content-Type" to contentType), body)
        return r.statusCode to r.body
    }

    suspend fun sendOptions(): RtspResponse = executeTextRequest("OPTIONS", "*", emptyMap())

    /** ANNOUNCE of the stream's SDP. */
    suspend fun sendAnnounce(sdp: String): RtspResponse = SendAnnounce(sdp, this).execute()

    /** AirPlay 1 SETUP, announcing the local control and timing ports. */
    suspend fun sendSetup(audioPort: Int, timingPort: Int, controlPort: Int): RtspResponse =
        SendSetupTransport(controlPort, timingPort, this).execute()

    fun parseServerPort(response: RtspResponse): Int? = transportPort(response, "server_port")
    fun parseControlPort(response: RtspResponse): Int? = transportPort(response, "control_port")
    fun parseTimingPort(response: RtspResponse): Int? = transportPort(response, "timing_port")

    private fun transportPort(response: RtspResponse, name: String): Int? {
        // The header name is matched case-insensitively; with no Transport header the result is
        // null.
        val transport = response.headers.entries.firstOrNull { it.key.equals("Transport", true) }?.value ?: return null
        // The name must start the header or follow ';'. In
        // "RTP/AVP/UDP;unicast;server_port=6000;control_port=6001", server_port gives 6000.
        return Regex("(?:^|;)$name=(\\d+)").find(transport)?.groupValues?.get(1)?.toIntOrNull()
    }

    /** AirPlay 2 SETUP with a binary plist body. */
    suspend fun sendSetupPlist(body: ByteArray): RtspBinaryResponse = SendSetupBinary(body, this).execute()

    suspend fun sendRecord(): RtspResponse = with(RecordRequest) { runSuspend(rtpSeq, rtpTime) }

    suspend fun sendProgress(start: Int, current: Int, end: Int): RtspResponse =
        SendProgress(start, current, end, this).execute()

    /** SET_PARAMETER naming the stream's first sequence number and RTP time, which RECORD repeats. */
    suspend fun sendRtpInfo(seq: Int, rtpTime: Int): RtspBinaryResponse {
        // Stored before sending so a later sendRecord reuses them even if this request fails.
        rtpSeq = seq
        this.rtpTime = rtpTime
        return with(SetParameterRequest) { runSuspend(seq, rtpTime) }
    }

    /** FLUSH up to the stream's start, so the speaker plays from [seq]. */
    suspend fun sendFlush(seq: Int, rtpTime: Int): RtspBinaryResponse = SendFlush(seq, rtpTime, this).execute()

    /**
     * A POST with no body and no extra headers.
     */
    suspend fun sendFeedback(): RtspBinaryResponse = executeRequest("POST", "/feedback", emptyMap())

    suspend fun setVolume(volume: Float): RtspResponse = SendVolume(volume, this).execute()

    // --- The wire: plain, or sealed blocks once encrypted. Called with the lock held. ---

    internal fun writeRaw(bytes: ByteArray) {
        val out = output ?: throw IOException("Not connected")
        if (!encrypted) {
            out.write(bytes)
        } else {
            var offset = 0
            while (offset < bytes.size) {
                val len = minOf(MAX_BLOCK, bytes.size - offset)
                // Length as 2 little-endian bytes: 1024 becomes 0x00, 0x04.
                val lenBuf = byteArrayOf((len and 0xFF).toByte(), (len shr 8).toByte())
                // The length bytes are the associated data, so a length that does not match its
                // block fails to open. writeSeq++ gives each block its own nonce.
                val sealed = AeadCrypto.encrypt(writeKey, AeadCrypto.nonceFromCounter(writeSeq++), lenBuf,
                    bytes.copyOfRange(offset, offset + len))
                out.write(lenBuf)
                out.write(sealed)
                offset += len
            }
        }
        out.flush()
    }

    private fun readByte(): Int {
        val stream = input ?: throw IOException("Not connected")
        // In plain mode -1 marks the end of the stream.
        if (!encrypted) return stream.read()
        if (blockPos >= block.size) {
            val lenBuf = ByteArray(2)
            // A stream end between blocks reads as end of stream, not an error.
            if (!readFully(stream, lenBuf)) return -1
            val len = (lenBuf[0].toInt() and 0xFF) or ((lenBuf[1].toInt() and 0xFF) shl 8)
            // The sealed part is the plaintext length plus the 16-byte tag.
            val sealed = ByteArray(len + TAG_LENGTH)
            if (!readFully(stream, sealed)) return -1
            block = AeadCrypto.decrypt(readKey, AeadCrypto.nonceFromCounter(readSeq++), lenBuf, sealed)
            blockPos = 0
            // An empty block carries no bytes, so reading moves on to the next one.
            if (block.isEmpty()) return readByte()
        }
        return block[blockPos++].toInt() and 0xFF
    }

    private fun readFully(stream: InputStream, buf: ByteArray): Boolean {
        var n = 0
        while (n < buf.size) {
            val r = stream.read(buf, n, buf.size - n)
            // Returns false at end of stream, even after part of buf was filled.
            if (r < 0) return false
            n += r
        }
        return true
    }

    /** One CRLF-terminated line without its terminator; null at the end of the stream. */
    internal fun readLine(): String? {
        val line = StringBuilder()
        while (true) {
            val b = readByte()
            // A last line with no newline is still returned.
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            // Only \n ends a line; a trailing \r is stripped, so bare \n works too.
            if (b == '\n'.code) return line.toString().removeSuffix("\r")
            // Each byte becomes one char, so a multi-byte UTF-8 character comes out as several
            // Latin-1 chars.
            line.append(b.toChar())
        }
    }

    /** Header lines up to the blank line that ends them. */
    internal fun readHeaders(): Map<String, String> {
        val headers = linkedMapOf<String, String>()
        while (true) {
            // End of stream also ends the headers.
            val line = readLine() ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Lines with no colon, or starting with one, are skipped; a repeated name keeps its
            // last value.
            if (colon > 0) headers[line.substring(0, colon).trim()] = line.substring(colon + 1).trim()
        }
        return headers
    }

    internal fun readBytes(n: Int): ByteArray {
        val out = ByteArray(n)
        for (i in 0 until n) {
            val b = readByte()
            // A short body throws, naming how many bytes arrived.
            if (b < 0) throw IOException("Connection closed after $i of $n bytes")
            out[i] = b.toByte()
        }
        return out
    }
}
