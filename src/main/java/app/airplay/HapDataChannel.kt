package app.airplay

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * HAP-encrypted data channel that sends MRP (Media Remote Protocol) messages
 * and answers incoming sync messages from a background reader coroutine.
 */
class HapDataChannel(
    private val host: String,
    private val port: Int,
    private val sharedSecret: ByteArray,
    private val seed: Long,
) {
    companion object {
        private const val TAG = "HapDataChannel"
        private const val MAX_CHUNK_SIZE = 1024  // per-block plaintext size (payload > this splits into multiple blocks)
        private const val TAG_LENGTH = 16        // authentication tag length
        private const val HEADER_SIZE = 32       // data channel message header size
        private val MAGIC_SYNC = "sync".toByteArray(Charsets.US_ASCII)
        private val MAGIC_RPLY = "rply".toByteArray(Charsets.US_ASCII)
        private val MAGIC_COMM = "comm".toByteArray(Charsets.US_ASCII)
    }

    private var socket: Socket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var readerJob: Job? = null

    private lateinit var outKey: ByteArray
    private lateinit var inKey: ByteArray
    private var outCounter = 0L
    private var inCounter = 0L
    /**
     * The starting sequence number lies between 2^32 and 2^33 - 1, so it always needs more than 32
     * bits.
     */
    private var sendSeqno: Long = 0x100000000L + (Math.random() * 0xFFFFFFFFL).toLong()

    val isConnected: Boolean
        get() = socket?.isConnected == true && socket?.isClosed == false

    /**
     * Connect to the data channel and start listening for replies.
     * @param scope CoroutineScope for the background reader
     */
    suspend fun connect(scope: CoroutineScope) {
        // Derive per-connection encryption keys
        // Salt is the string "DataStream-Salt{seed}"
        val saltStr = "DataStream-Salt$seed"
        // Output and input keys come from the same secret and salt, and only the info string
        // separates them. Swapping the strings would make each side decrypt with the wrong key.
        outKey = AeadCrypto.deriveKey(
            sharedSecret, saltStr,
            "DataStream-Output-Encryption-Key", 32
        )
        inKey = AeadCrypto.deriveKey(
            sharedSecret, saltStr,
            "DataStream-Input-Encryption-Key", 32
        )
        // Both counters restart at zero because fresh keys were just derived. Keeping old counters
        // would mismatch the peer's nonces.
        outCounter = 0L
        inCounter = 0L

        Log.d(TAG, "Connecting HAP data channel to $host:$port (salt=$saltStr)")
        withContext(Dispatchers.IO) {
            val s = Socket(host, port)
            // A timeout of zero means reads block indefinitely. The reader only stops when the
            // socket closes or the job is cancelled.
            s.soTimeout = 0  // Blocking reads, managed by coroutine
            s.tcpNoDelay = true
            socket = s
            inputStream = socket!!.getInputStream()
            outputStream = socket!!.getOutputStream()
        }
        Log.d(TAG, "Data channel TCP connected, starting encrypted reader")

        // Start background reader
        readerJob = scope.launch(Dispatchers.IO) {
            try {
                readLoop()
            } catch (e: CancellationException) {
                // Normal shutdown
            } catch (e: SocketException) {
                Log.d(TAG, "Data reader socket closed: ${e.message}")
            } catch (e: Exception) {
                Log.w(TAG, "Data reader stopped: ${e.message}")
            }
        }
    }

    /** Background reader loop — reads encrypted blocks and replies to sync messages. */
    private fun readLoop() {
        val ins = inputStream ?: return
        var msgCount = 0L
        // Closing the socket in disconnect is what actually unblocks a pending read. Cancelling
        // the job alone does not interrupt a blocking read.
        while (!Thread.currentThread().isInterrupted && socket?.isClosed != true) {
            val msg = readMessage(ins) ?: break  // null = connection closed or error
            msgCount++

            if (msg.size < HEADER_SIZE) {
                Log.w(TAG, "Data message too small: ${msg.size}B (need $HEADER_SIZE)")
                continue
            }

            // Parse 32-byte header: blockSize(4) + type(12, magic in first 4) + cmd(4) + seqno(8) + pad(4)
            val buf = ByteBuffer.wrap(msg).order(ByteOrder.BIG_ENDIAN)
            val blockSize = buf.getInt()            // offset 0-3
            val typeField = ByteArray(12)
            buf.get(typeField)                       // offset 4-15
            val cmdBytes = ByteArray(4)
            buf.get(cmdBytes)                        // offset 16-19
            val seqno = buf.getLong()                // offset 20-27
            buf.getInt()                             // offset 28-31
            val magicBytes = typeField.copyOfRange(0, 4)
            // Here blockSize is the sender's declared size. payloadSize comes from what was
            // actually received, so the two can differ.
            val payloadSize = msg.size - HEADER_SIZE

            val magic = String(magicBytes, Charsets.UTF_8).trimEnd('\u0000')
            val cmd = String(cmdBytes, Charsets.UTF_8).trimEnd('\u0000')

            // Log all message types with payload info
            if (msgCount <= 10 || msgCount % 50 == 0L) {
                val payloadHex = if (payloadSize > 0 && payloadSize <= 200) {
                    msg.copyOfRange(HEADER_SIZE, msg.size).joinToString(" ") { "%02x".format(it) }
                } else if (payloadSize > 200) {
                    msg.copyOfRange(HEADER_SIZE, HEADER_SIZE + 100).joinToString(" ") { "%02x".format(it) } + "... (${payloadSize}B total)"
                } else "empty"
                Log.d(TAG, "Data #$msgCount: type=$magic cmd=$cmd seqno=$seqno size=$blockSize payload=$payloadHex")
            }

            // Only "sync" messages get an answer. Anything else, including "rply" to our own
            // commands, is logged at most and then dropped.
            if (!magicBytes.contentEquals(MAGIC_SYNC)) continue

            // Reply with the same seqno so the sender can match it
            try {
                val reply = buildReplyHeader(seqno)
                writeBlocks(reply)
                if (msgCount <= 10 || msgCount % 50 == 0L) Log.d(TAG, "Data #$msgCount: replied rply (seqno=$seqno)")
            } catch (e: Exception) {
                Log.w(TAG, "Data write failed: ${e.message}")
                // A failed write ends the loop, since the encrypted stream cannot recover once a
                // block is lost.
                break
            }
        }
        Log.d(TAG, "Data reader exited after $msgCount messages")
    }

    /** Build a 32-byte reply header for a sync message. */
    private fun buildReplyHeader(seqno: Long): ByteArray {
        val buf = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN)
        // A reply carries no payload, so its total size is exactly the 32-byte header.
        buf.putInt(32)                   // total message size = header only
        buf.put(MAGIC_RPLY)              // "rply"
        buf.put(ByteArray(8))            // padding
        buf.put(ByteArray(4))            // padding
        // The seqno is echoed unchanged so the peer can match this reply to its sync.
        buf.putLong(seqno)               // echo original seqno
        buf.putInt(0)                    // padding
        return buf.array()
    }

    /**
     * Send MRP initialization sequence.
     */
    fun initMrp(clientId: String) {
        Log.d(TAG, "Sending MRP initialization messages (clientId=$clientId)")
        try {
            // These fixed pauses space out the four messages. The calls block the calling thread,
            // so this must not run on the main thread.
            Thread.sleep(100)

            // 1. DEVICE_INFORMATION
            val deviceInfo = ProtobufWriter.buildDeviceInfo(clientId)
            sendCommand(deviceInfo)
            Log.d(TAG, "MRP: sent DEVICE_INFORMATION (${deviceInfo.size}B protobuf)")
            Thread.sleep(50)

            // 2. SET_CONNECTION_STATE
            val connState = ProtobufWriter.buildSetConnectionState()
            sendCommand(connState)
            Log.d(TAG, "MRP: sent SET_CONNECTION_STATE (${connState.size}B protobuf)")
            Thread.sleep(50)

            // 3. CLIENT_UPDATES_CONFIG
            val updates = ProtobufWriter.buildClientUpdatesConfig()
            sendCommand(updates)
            Log.d(TAG, "MRP: sent CLIENT_UPDATES_CONFIG (${updates.size}B protobuf)")
            Thread.sleep(50)

            // 4. GET_KEYBOARD_SESSION
            val keyboardSession = ProtobufWriter.buildGetKeyboardSession()
            sendCommand(keyboardSession)
            Log.d(TAG, "MRP: sent GET_KEYBOARD_SESSION (${keyboardSession.size}B protobuf)")

            Log.d(TAG, "MRP initialization complete (4 messages sent)")
        } catch (e: Exception) {
            Log.w(TAG, "MRP initialization failed: ${e.message}", e)
        }
    }

    /** Send an MRP command. Protocol-agnostic: takes raw protobuf bytes, adds varint prefix. */
    private fun sendCommand(protobuf: ByteArray) {
        // Prepend varint length prefix to protobuf
        val len = ProtobufWriter.encodeVarint(protobuf.size.toLong())
        // The protobuf is prefixed with its varint length before being wrapped in the plist
        // "params"/"data" entry.
        val prefixed = ByteArray(len.size + protobuf.size)
        System.arraycopy(len, 0, prefixed, 0, len.size)
        System.arraycopy(protobuf, 0, prefixed, len.size, protobuf.size)

        val bplistBody = BinaryPlist.encodeDict(mapOf("params" to mapOf("data" to prefixed)))
        val totalSize = HEADER_SIZE + bplistBody.size

        val header = ByteBuffer.allocate(totalSize).order(ByteOrder.BIG_ENDIAN)
        header.putInt(totalSize)         // total message size = header + payload
        header.put(MAGIC_SYNC)           // "sync"
        header.put(ByteArray(8))         // padding
        header.put(MAGIC_COMM)           // "comm"
        header.putLong(sendSeqno)        // sequence number
        header.putInt(0)                 // padding
        header.put(bplistBody)

        // The seqno is consumed even if the following write throws, so numbers are never reused.
        sendSeqno++
        writeBlocks(header.array())
    }

    /** Read one complete message from the encrypted stream. Returns null on disconnect. */
    private fun readMessage(ins: InputStream): ByteArray? {
        val firstBlock = readBlock(ins) ?: return null
        val baos = ByteArrayOutputStream()
        baos.write(firstBlock)

        // If message is larger than first block, read continuation blocks
        if (firstBlock.size >= 4) {
            // The first 4 plaintext bytes hold the total message size, big-endian, header
            // included. Continuation blocks are appended until that many bytes have arrived. A
            // stream that ends early returns the partial message, which readLoop rejects if it is
            // under 32 bytes.
            val expectedSize = ((firstBlock[0].toInt() and 0xFF) shl 24) or
                    ((firstBlock[1].toInt() and 0xFF) shl 16) or
                    ((firstBlock[2].toInt() and 0xFF) shl 8) or
                    (firstBlock[3].toInt() and 0xFF)

            var bytesRead = firstBlock.size
            while (bytesRead < expectedSize) {
                val next = readBlock(ins) ?: break
                bytesRead += next.size
                baos.write(next)
            }
        }

        return baos.toByteArray()
    }

    /** Read a single encrypted block. Returns null on stream exhaustion. */
    private fun readBlock(ins: InputStream): ByteArray? {
        val sizeBuf = ByteArray(2)
        val bytesRead = readFully(ins, sizeBuf)
        if (bytesRead != 2) return null  // Stream exhausted or error

        // The block length is a 2-byte little-endian prefix, unlike the big-endian message header.
        // For example, bytes 0x00 0x04 give 1024. Zero, or anything above 1280, ends the stream
        // instead of being skipped.
        val blockSize = (sizeBuf[0].toInt() and 0xFF) or ((sizeBuf[1].toInt() and 0xFF) shl 8)
        if (blockSize <= 0 || blockSize > 1280) {
            Log.e(TAG, "Invalid HAP block length: $blockSize")
            return null
        }

        val encrypted = ByteArray(blockSize + TAG_LENGTH)
        val readEnc = readFully(ins, encrypted)
        if (readEnc != encrypted.size) {
            Log.e(TAG, "Incomplete HAP block data (expected ${encrypted.size}B)")
            return null
        }

        // The raw length prefix is the AEAD associated data, so a tampered length makes decryption
        // fail rather than yield a misframed block.
        val aad = sizeBuf
        val nonce = AeadCrypto.nonceFromCounter(inCounter)
        val plaintext = AeadCrypto.decrypt(inKey, nonce, aad, encrypted)
        // The counter advances once per decrypted block, so a skipped or repeated block
        // desynchronises the nonce for everything after it.
        inCounter++
        return plaintext
    }

    /** Write data as encrypted HAP blocks. */
    @Synchronized
    private fun writeBlocks(data: ByteArray) {
        // Before connect, or after disconnect, writes are silently dropped.
        val out = outputStream ?: return
        var offset = 0
        while (offset < data.size) {
            // For example, a 1500-byte message goes out as a 1024-byte block and then a 476-byte
            // block. Each has its own length prefix, tag and counter value.
            val blockLen = minOf(MAX_CHUNK_SIZE, data.size - offset)
            val chunk = data.copyOfRange(offset, offset + blockLen)
            // This is a little-endian 2-byte length, sent in clear and also bound into the tag as
            // associated data.
            val aad = byteArrayOf((blockLen and 0xFF).toByte(), ((blockLen shr 8) and 0xFF).toByte())
            val nonce = AeadCrypto.nonceFromCounter(outCounter)
            val encrypted = AeadCrypto.encrypt(outKey, nonce, aad, chunk)
            out.write(aad)
            out.write(encrypted)
            outCounter++
            offset += blockLen
        }
        out.flush()
    }

    /**
     * Read exactly [buf.size] bytes from stream, blocking until complete or EOF.
     * Returns total bytes read (< buf.size means stream ended).
     */
    private fun readFully(ins: InputStream, buf: ByteArray): Int {
        var total = 0
        while (total < buf.size) {
            val n = ins.read(buf, total, buf.size - total)
            // A short count signals end of stream. Callers treat any count other than the buffer
            // size as a disconnect.
            if (n == -1) return total
            total += n
        }
        return total
    }

    fun disconnect() {
        // Cancellation comes first, so the exception from the closing socket ends up in the
        // reader's catch blocks as a normal shutdown.
        readerJob?.cancel()
        readerJob = null
        runCatching { outputStream?.close() }
        runCatching { inputStream?.close() }
        runCatching { socket?.close() }
        socket = null
        inputStream = null
        outputStream = null
        Log.d(TAG, "Data channel closed")
    }
}
