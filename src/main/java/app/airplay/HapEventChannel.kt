/*
 * Maintains an encrypted TCP connection that receives RTSP-style requests and answers each one
 * with a 200 OK. start derives two keys from the shared secret, opens the socket and launches a
 * coroutine running readEvents. readEvents pulls whole messages through readMessage and readBlock
 * and replies through writeBlocks. Each direction has its own key and a counter used as the nonce,
 * so blocks must be handled strictly in order, and the counters are reset only in start. close
 * cancels the reader and tears down the socket and its streams.
 */
package app.airplay

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HapEventChannel(
    private val host: String,
    private val port: Int,
    private val sharedSecret: ByteArray
) {
    companion object {
        private const val LOG_TAG = "HapEventChannel"
        /**
         * Largest plaintext chunk writeBlocks puts in one block. readBlock accepts incoming blocks
         * up to 256 bytes larger than this.
         */
        private const val MAX_CHUNK_SIZE = 1024
        /**
         * Bytes of authentication tag that follow each block's ciphertext.
         */
        private const val TAG_LENGTH = 16
    }

    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var job: Job? = null

    /**
     * Keys and per-direction block counters; each counter becomes the nonce of the next block, so
     * it must match the peer's count exactly.
     */
    private lateinit var readKey: ByteArray
    private lateinit var writeKey: ByteArray
    private var readSeq = 0L
    private var writeSeq = 0L

    /**
     * True only while a socket exists, is connected and has not been closed.
     */
    val isConnected: Boolean
        get() = socket?.isConnected == true && socket?.isClosed == false

    suspend fun start(scope: CoroutineScope) {
        // Incoming blocks use the write-side key, outgoing ones the read-side key.
        readKey = AeadCrypto.deriveKey(sharedSecret, "Events-Salt", "Events-Write-Encryption-Key", 32)
        writeKey = AeadCrypto.deriveKey(sharedSecret, "Events-Salt", "Events-Read-Encryption-Key", 32)
        // Counters restart at zero alongside the freshly derived keys so both sides begin the
        // nonce sequence together.
        readSeq = 0
        writeSeq = 0

        Log.d(LOG_TAG, "Connecting HAP event channel to $host:$port")

        // The Socket constructor connects and blocks, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val s = Socket(host, port)
            s.soTimeout = 0 // Persistent connection, no read timeout
            s.tcpNoDelay = true
            socket = s
            inputStream = s.getInputStream()
            outputStream = s.getOutputStream()
        }

        Log.d(LOG_TAG, "Event channel TCP connected, starting encrypted reader")

        // The reader runs in the caller's scope, and its exceptions are caught here so a dropped
        // connection only ends the loop.
        job = scope.launch(Dispatchers.IO) {
            try {
                readEvents()
            } catch (e: CancellationException) {
                // Normal
            } catch (e: SocketException) {
                Log.d(LOG_TAG, "Event reader socket closed: ${e.message}")
            } catch (e: Exception) {
                Log.w(LOG_TAG, "Event reader stopped: ${e.message}")
            }
        }
    }

    private fun readEvents() {
        val stream = inputStream ?: return
        // Read events indefinitely. Each POST and PUT is a server request (CSeq)
        // that must be acknowledged whether or not it carries a body.
        var eventCount = 0L
        // Also ends when readMessage returns null or a reply cannot be written.
        while (!Thread.currentThread().isInterrupted && socket?.isClosed != true) {
            // Read the complete plaintext message from encrypted blocks.
            // A POST event may span multiple 1024-byte blocks; PUT/POST with a
            // body may also span blocks. Reading a single block leaves the
            // remaining body bytes in the socket and desyncs the next request.
            val decrypted = readMessage(stream) ?: break

            eventCount++
            val plaintext = String(decrypted, Charsets.UTF_8)
            // Logging is limited to the first ten requests and every fiftieth one after that.
            if (eventCount <= 10 || eventCount % 50 == 0L) {
                Log.d(LOG_TAG, "Event #$eventCount: ${plaintext.lineSequence().firstOrNull() ?: "(empty)"} (${decrypted.size}B)")
                // Log the body as a plist when it looks like a binary plist.
                try {
                    val bodyStart = plaintext.indexOf("\r\n\r\n")
                    if (bodyStart >= 0) {
                        val body = decrypted.copyOfRange(bodyStart + 4, decrypted.size)
                        if (body.size > 8 && body[0] == 'b'.code.toByte()) {
                            Log.d(LOG_TAG, "Event #$eventCount body plist: ${BinaryPlist.decodeDict(body)}")
                        }
                    }
                } catch (_: Exception) {}
            }

            val headers = parseHeaders(plaintext)
            // parseHeaders keeps header names case-sensitive, so both spellings are tried. A
            // missing CSeq is echoed as "0".
            val reqCSeq = headers["CSeq"] ?: headers["cseq"] ?: "0"
            val reqServer = headers["Server"] ?: headers["server"] ?: ""

            // Build a minimal RTSP 200 response.
            val resp = buildString {
                append("RTSP/1.0 200 OK\r\n")
                append("Content-Length: 0\r\n")
                append("Audio-Latency: 0\r\n")
                // The request's Server header, when present, is sent back unchanged.
                if (reqServer.isNotEmpty()) append("Server: $reqServer\r\n")
                append("CSeq: $reqCSeq\r\n")
                append("\r\n")
            }
            try {
                writeBlocks(resp.toByteArray(Charsets.UTF_8))
                if (eventCount <= 5 || eventCount % 50 == 0L) {
                    Log.d(LOG_TAG, "Event #$eventCount: replied 200 OK (CSeq=$reqCSeq)")
                }
            } catch (e: Exception) {
                Log.w(LOG_TAG, "Event write failed: ${e.message}")
                break
            }
        }
        Log.d(LOG_TAG, "Event reader exited after $eventCount requests")
    }

    /**
     * Returns the first block as is unless it holds the end of the headers. In that case it adds
     * blocks until the body reaches Content-Length. For example, if the first block has 1024 bytes
     * and the headers end at 100, 920 body bytes are present; a Content-Length of 2000 leaves 1080
     * needed, which two more full blocks cover. Returns null only when the first block cannot be
     * read.
     */
    private fun readMessage(stream: InputStream): ByteArray? {
        val firstBlock = readBlock(stream) ?: return null
        val msg = ByteArrayOutputStream().apply { write(firstBlock) }
        val data = msg.toByteArray()
        val headerEnd = findHeaderEnd(data)
        if (headerEnd >= 0) {
            val headersStr = String(data, 0, headerEnd, Charsets.UTF_8)
            val contentLength = parseContentLength(headersStr)
            val bodyAvail = data.size - (headerEnd + 4)
            if (bodyAvail < contentLength) {
                var needed = contentLength - bodyAvail
                while (needed > 0) {
                    val more = readBlock(stream) ?: break
                    msg.write(more)
                    needed -= more.size
                }
            }
        }
        return msg.toByteArray()
    }

    private fun readBlock(stream: InputStream): ByteArray? {
        val lenBuf = ByteArray(2)
        if (readFully(stream, lenBuf) != 2) return null
        // The length prefix is little-endian: bytes 0x00, 0x04 give 1024.
        val length = (lenBuf[0].toInt() and 0xFF) or ((lenBuf[1].toInt() and 0xFF) shl 8)
        if (length <= 0 || length > MAX_CHUNK_SIZE + 256) {
            Log.e(LOG_TAG, "Invalid HAP block length: $length")
            return null
        }
        // Ciphertext is the same length as the plaintext, followed by the tag.
        val encryptedData = ByteArray(length + TAG_LENGTH)
        if (readFully(stream, encryptedData) != encryptedData.size) {
            Log.e(LOG_TAG, "Incomplete HAP block data (expected ${encryptedData.size}B)")
            return null
        }
        val nonce = AeadCrypto.nonceFromCounter(readSeq)
        // The two length bytes are passed as associated data, so the prefix is authenticated along
        // with the block.
        val decrypted = AeadCrypto.decrypt(readKey, nonce, lenBuf, encryptedData)
        // Advanced only after a complete block has been read, keeping it in step with the sender.
        readSeq++
        return decrypted
    }

    /**
     * Synchronized so that concurrent callers cannot interleave blocks or reuse a writeSeq value.
     */
    @Synchronized
    private fun writeBlocks(data: ByteArray) {
        val stream = outputStream ?: return
        var offset = 0
        while (offset < data.size) {
            // For 2500 bytes this yields chunks of 1024, 1024 and 452. Empty data writes no block
            // and only flushes.
            val chunkLen = minOf(MAX_CHUNK_SIZE, data.size - offset)
            val chunk = data.copyOfRange(offset, offset + chunkLen)
            val lenBuf = ByteArray(2)
            // 452 is 0x1C4, so the prefix bytes are 0xC4 then 0x01.
            lenBuf[0] = (chunkLen and 0xFF).toByte()
            lenBuf[1] = ((chunkLen shr 8) and 0xFF).toByte()
            val nonce = AeadCrypto.nonceFromCounter(writeSeq)
            val encrypted = AeadCrypto.encrypt(writeKey, nonce, lenBuf, chunk)
            stream.write(lenBuf)
            stream.write(encrypted)
            writeSeq++
            offset += chunkLen
        }
        stream.flush()
    }

    fun close() {
        // Cancelling alone does not stop a read already blocked on the socket. Closing the streams
        // and socket below makes that read end.
        job?.cancel()
        job = null
        runCatching { outputStream?.close() }
        runCatching { inputStream?.close() }
        runCatching { socket?.close() }
        socket = null
        inputStream = null
        outputStream = null
        Log.d(LOG_TAG, "Event channel closed")
    }

    private fun parseHeaders(response: String): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        // The first line is the request line and is skipped. Parsing stops at the blank line
        // before the body. A repeated header keeps its last value.
        for (line in response.split("\r\n").drop(1)) {
            if (line.isEmpty()) break
            val colonIndex = line.indexOf(':')
            // Lines with no colon, or with a colon in first position, are ignored.
            if (colonIndex <= 0) continue
            headers[line.substring(0, colonIndex).trim()] = line.substring(colonIndex + 1).trim()
        }
        return headers
    }

    /**
     * Returns the index where the first CRLFCRLF begins, or -1. Arrays shorter than four bytes
     * give an empty range.
     */
    private fun findHeaderEnd(data: ByteArray): Int {
        val marker = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
        for (i in 0..data.size - 4) {
            if (data[i] == marker[0] && data[i + 1] == marker[1] &&
                data[i + 2] == marker[2] && data[i + 3] == marker[3]) return i
        }
        return -1
    }

    /**
     * Matches the header name without regard to case. A missing or non-numeric value counts as 0.
     */
    private fun parseContentLength(headers: String): Int {
        return headers.split("\r\n")
            .firstOrNull { it.lowercase().startsWith("content-length:") }
            ?.substringAfter(":")
            ?.trim()
            ?.toIntOrNull() ?: 0
    }

    /**
     * Loops because a single read may return fewer bytes than requested. The result is short only
     * when the stream ends first.
     */
    private fun readFully(stream: InputStream, buffer: ByteArray): Int {
        var total = 0
        while (total < buffer.size) {
            val read = stream.read(buffer, total, buffer.size - total)
            if (read == -1) break
            total += read
        }
        return total
    }
}
