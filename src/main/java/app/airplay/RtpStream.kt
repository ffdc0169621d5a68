package app.airplay

import android.os.Looper
import android.util.Log
import threading.ThreadPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * RTP audio sender with control and timing channels.
 *
 * Three UDP channels are used:
 * 1. **Audio socket** (audioSocket): Sends RTP audio packets (payload type 96).
 *
 * 2. **Control socket** (controlSocket): Bidirectional.
 *    - Client → Server: Sync packets (timestamp correlation)
 *    - Server → Client: Retransmit requests (payload type 85). When the server
 *      detects missing RTP sequence numbers, it sends a request:
 *        Bytes 4-5: First missing sequence number (big-endian uint16)
 *        Bytes 6-7: Count of consecutive lost packets (big-endian uint16)
 *      We must cache recently sent RTP packets and retransmit them when requested.
 *
 * 3. **Timing socket** (timingSocket): Server → Client timing synchronization.
 *    - Server sends timing requests (payload type 82)
 *    - We respond with 32-byte timing replies (payload type 83)
 *
 * ## NTP Timestamp
 *
 * Timing packets use 64-bit NTP timestamps (seconds since 1900-01-01).
 * Format: upper 32 bits = seconds, lower 32 bits = fractional seconds.
 *
 * ## Retransmission Buffer
 *
 * We maintain a circular buffer of the last [CACHE_SIZE] sent RTP packets,
 * keyed by sequence number. When a retransmit request arrives, we look up
 * the original packet and resend it with the original sequence number.
 */
class RtpStream {

    // ── UDP sockets ──
    private var audioSocket: DatagramSocket? = null
    private var controlSocket: DatagramSocket? = null
    private var timingSocket: DatagramSocket? = null

    // ── Server targets ──
    private var targetAddress: InetAddress? = null
    private var audioPort: Int = 0
    private var controlPort: Int = 0
    private var timingPort: Int = 0

    // ── RTP state ──
    private var seq = 0
    private var timestamp = 0
    private var markerPending = true
    private var ssrc: Int = DEFAULT_SSRC
    private var delaySamples: Int = 0

    /** True once the first sync packet (extension flag) has been sent. */
    private var syncSent = false

    /**
     * When true, no sync packets are sent; audio packets are still sent
     * and timestamps keep advancing.
     */
    @Volatile var paused = false

    /** Packets sent since the last sync packet. */
    private var packetsSinceSync = 0

    /** Resend sync every N audio packets. */
    private val resyncInterval = 126

    // ── Retransmission buffer ──
    private val lock = Any()

    /**
     * Cache of recently sent RTP packets for retransmission.
     * Indexed by sequence number. Value is the complete RTP packet.
     *
     * We use a fixed-size circular buffer.  When a retransmit request arrives,
     * we look up the packet by sequence number and resend it.
     */
    private val packetCache = arrayOfNulls<ByteArray>(CACHE_SIZE)

    /**
     * Track which sequence number is cached at each buffer index.
     * Allows us to detect when a packet has been evicted from cache.
     */
    private val cacheSeqs = IntArray(CACHE_SIZE) { -1 }

    // ── Threads ──
    private var timingThread: Thread? = null
    private var controlThread: Thread? = null
    @Volatile private var running = false

    // ── Diagnostics ──
    private var retransmitRequests = 0L
    private var retransmitsSent = 0L
    private var timingRequests = 0L
    private var controlPackets = 0L
    private var audioPackets = 0L

    // ── Encryption ──
    private var encryptionKey: ByteArray? = null
    private var nonceCounter = 0L

    /**
     * Buffered audio over a separate TCP connection. Each frame:
     * 2-byte length BE + RTP header (12 bytes) + ChaCha20-Poly1305 encrypted payload
     * with tag + 8-byte nonce.
     */
    private var tcpSocket: Socket? = null
    private var tcpStream: OutputStream? = null
    @Volatile var buffered = false
        private set
    private var bufferedSeq = 0

    companion object {
        private const val TAG = "RtpStream"

        /** RTP header is always 12 bytes. */
        private const val HEADER_LENGTH = 12

        /** Audio payload type. */
        private const val PAYLOAD_TYPE = 96

        /** Default SSRC. */
        private const val DEFAULT_SSRC = 0x12345678

        /** Samples per audio packet. */
        private const val SAMPLES_PER_PACKET = 352

        /** Timing request packet type. */
        private const val TIMING_REQUEST_TYPE = 82

        /** Timing response packet type. */
        private const val TIMING_RESPONSE_TYPE = 83

        /** Timing packet size (fixed 32 bytes). */
        private const val TIMING_PACKET_SIZE = 32

        /** NTP epoch offset: seconds between 1970-01-01 and 1900-01-01. */
        private const val NTP_EPOCH_OFFSET = 2208988800L

        /** Retransmit request packet type. */
        private const val CONTROL_RETRANSMIT_TYPE = 85
        private const val CONTROL_SYNC_TYPE = 84

        /** Size of the circular packet cache (number of packets). */
        private const val CACHE_SIZE = 1024

        /** SSRC used for buffered TCP audio. */
        private const val BUFFERED_SSRC = 0xFACE

        /** Fixed latency in samples subtracted from the RTP time in sync packets. */
        private const val LATENCY_SAMPLES = 66150

    }

    // ── Public API ──

    /** Returns the actual local UDP port the audio socket is bound to (after open()). */
    val audioSocketPort: Int get() = audioSocket?.localPort ?: 0

    /** Returns the local UDP port the control socket is bound to (after open()). */
    val controlSocketPort: Int get() = controlSocket?.localPort ?: 0

    /** Returns the local UDP port the timing socket is bound to (after open()). */
    val timingSocketPort: Int get() = timingSocket?.localPort ?: 0

    /**
     * Sets the ChaCha20-Poly1305 audio encryption key.
     * Without a key, audio packets are sent unencrypted.
     */
    fun setEncryptionKey(key: ByteArray) {
        // The key is copied, so later changes to the caller's array do not affect encryption. The
        // nonce counter restarts at 0 for each new key.
        encryptionKey = key.copyOf()
        nonceCounter = 0L
        Log.d(TAG, "Audio encryption key set (${key.size} bytes)")
    }

    /** Clears the encryption key. */
    fun clearEncryptionKey() {
        encryptionKey = null
        nonceCounter = 0L
    }

    fun setSsrc(ssrc: Long) {
        // The value is truncated to its low 32 bits. An SSRC above Int.MAX_VALUE therefore becomes
        // a negative Int, but the bytes on the wire are the same.
        this.ssrc = ssrc.toInt()
        Log.d(TAG, "SSRC set to 0x${this.ssrc.toUInt().toString(16)} ($ssrc)")
    }

    fun setInitialSeqAndTimestamp(initialSeq: Int, rtpTimestamp: Int) {
        seq = initialSeq
        timestamp = rtpTimestamp
        Log.d(TAG, "Initial seq=$initialSeq, rtpTimestamp=$rtpTimestamp")
    }

    fun setTimestamp(ts: Int) {
        timestamp = ts
    }

    /** Server's playback clock reference to signal in sync packets. */
    @Volatile var syncReference: Long = 0L

    @Volatile var clockSource: (() -> Long)? = null


    /**
     * Sets the playback/latency delay in milliseconds.
     *
     * The delay, converted to samples at 44100 Hz, is subtracted from the
     * RTP time carried in sync packets.
     *
     * @param delayMs Playback latency in ms (clamped to 0-1000).
     */
    fun setPlaybackDelay(delayMs: Int) {
        val clamped = delayMs.coerceIn(0, 1000)
        // The long multiply keeps the conversion exact. For example, 100 ms becomes 100 * 44100 /
        // 1000 = 4410 samples.
        this.delaySamples = (clamped.toLong() * 44100 / 1000).toInt()
        // Clearing syncSent makes the next audio packet send a fresh sync with the extension flag
        // and the new delay.
        this.syncSent = false  // trigger a fresh sync with the new delay
        Log.d(TAG, "Playback delay set to ${clamped}ms (${delaySamples} samples)")
    }

    /**
     * Opens a TCP connection to the server's buffered audio port.
     * Resets sequence numbers for a new buffered stream.
     */
    suspend fun connectBufferedTcp(host: String, port: Int) = withContext(Dispatchers.IO) {
        // A repeated connect closes the previous connection before replacing it.
        runCatching { tcpSocket?.close() }
        val socket = Socket()
        socket.tcpNoDelay = true
        // The connect attempt gives up after 5 seconds. Once connected, blocking reads time out
        // after 30 seconds. A connect that fails closes its socket.
        runCatching { socket.connect(InetSocketAddress(host, port), 5000) }.onFailure { socket.close() }.getOrThrow()
        socket.soTimeout = 30_000
        tcpSocket = socket
        tcpStream = socket.getOutputStream()
        // Buffered mode starts counting frames from 0 on every new connection.
        buffered = true
        bufferedSeq = 0
        Log.d(TAG, "TCP buffered audio connected to $host:$port")
    }

    /**
     * Sends a single audio frame as an encrypted buffered packet over TCP.
     */
    suspend fun sendBufferedFrame(audioFrame: ByteArray) = withContext(Dispatchers.IO) {
        val out = tcpStream ?: throw IllegalStateException("Buffered audio TCP not connected")
        val key = encryptionKey ?: throw IllegalStateException("Audio encryption key not set for buffered mode")

        // 12-byte RTP header
        val header = ByteBuffer.allocate(12)
        header.order(ByteOrder.BIG_ENDIAN)
        header.put(0x80.toByte())  // V=2
        header.put(0x80.toByte())  // type 0 + marker bit (1000 0000). 
        // The sequence number is masked to 16 bits before it is narrowed to a short.
        header.putShort((bufferedSeq and 0xFFFF).toShort())  // seq
        header.putInt(timestamp)  // rtpTimestamp
        header.putInt(BUFFERED_SSRC)    // ssrc
        val headerBytes = header.array()

        // AAD is bytes 4..11 (timestamp + ssrc)
        val aad = headerBytes.copyOfRange(4, 12)

        // 8-byte nonce counter little-endian
        val nonce8 = ByteArray(8)
        // The counter is written little-endian and becomes both bytes 4-11 of the nonce and
        // the 8-byte trailer. This lets the receiver rebuild the nonce from the frame alone.
        for (i in 0..7) nonce8[i] = ((nonceCounter ushr (i * 8)) and 0xFF).toByte()

        // 12-byte nonce (4 zero + 8 counter)
        val nonce12 = ByteArray(12)
        System.arraycopy(nonce8, 0, nonce12, 4, 8)

        val encrypted = AeadCrypto.encrypt(key, nonce12, aad, audioFrame)
        // encrypted = ciphertext + tag

        // Frame: length(2) + header(12) + encrypted payload with tag + nonce(8).
        // The length prefix counts the whole frame, including itself.
        val frameLength = 2 + (12 + encrypted.size + 8)
        val packet = ByteArray(frameLength)
        packet[0] = ((frameLength shr 8) and 0xFF).toByte()
        packet[1] = (frameLength and 0xFF).toByte()
        System.arraycopy(headerBytes, 0, packet, 2, 12)
        System.arraycopy(encrypted, 0, packet, 2 + 12, encrypted.size)
        System.arraycopy(nonce8, 0, packet, 2 + 12 + encrypted.size, 8)

        out.write(packet)
        out.flush()

        // The nonce counter advances only after a successful write, so a frame that throws does
        // not use up a counter value. The counter is shared with the UDP path, so both paths draw
        // from one nonce sequence under the same key.
        nonceCounter++
        audioPackets++
        if (audioPackets <= 3 || audioPackets % 500 == 0L) {
            Log.d(TAG, "Buffered audio TCP #$audioPackets: seq=$bufferedSeq ts=$timestamp " +
                "SSRC=0x${BUFFERED_SSRC.toUInt().toString(16)} " +
                "frame=${packet.size}B (header=12, enc+tag=${encrypted.size}, nonce=8) " +
                "(timing_reqs=$timingRequests, ctrl_pkts=$controlPackets)")
        }

        // Only the low 16 bits of bufferedSeq reach the header. The wider mask affects only the
        // logged value.
        bufferedSeq = (bufferedSeq + 1) and 0x7FFFFF
        timestamp += SAMPLES_PER_PACKET
    }

    /**
     * Opens the UDP sockets. Must be called before start().
     */
    fun open() {
        // Port 0 asks the system for any free port. The chosen ports are read back from the
        // sockets and given to the server.
        audioSocket = DatagramSocket(0)
        controlSocket = DatagramSocket(0)
        timingSocket = DatagramSocket(0)
        // Every open() resets the RTP counters, the marker, the sync state and the cache, so a
        // reopened stream starts from a fresh first packet.
        seq = 0
        timestamp = 0
        markerPending = true
        syncSent = false
        packetsSinceSync = 0
        ssrc = DEFAULT_SSRC
        timingRequests = 0L
        controlPackets = 0L
        audioPackets = 0L
        retransmitRequests = 0L
        retransmitsSent = 0L
        nonceCounter = 0L
        buffered = false
        bufferedSeq = 0
        // Clear the packet cache
        for (i in packetCache.indices) {
            packetCache[i] = null
            cacheSeqs[i] = -1
        }
        val audioLocal = audioSocket!!.localPort
        val controlLocal = controlSocket!!.localPort
        val timingLocal = timingSocket!!.localPort
        Log.d(TAG, "Opened RTP on port $audioLocal, control=$controlLocal, timing=$timingLocal")
    }

    /**
     * Starts the timing and control threads. Must be called after open().
     */
    fun start() {
        // running must be true before the threads start, or their loops would exit at once.
        running = true
        startTimingThread()
        startControlThread()
    }

    /**
     * Starts the timing listener thread.
     *
     * The timing thread receives timing request packets (type 82)
     * from the server and immediately responds with timing response packets
     * (type 83).
     */
    private fun startTimingThread() {
        timingThread = Thread({
            runTimingLoop()
        }, "RTP-Timing").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Timing listener loop — receives server timing requests and responds.
     */
    private fun runTimingLoop() {
        val socket = timingSocket ?: return
        val buf = ByteArray(128)  // Oversized to handle variations

        Log.d(TAG, "Timing listener started on port ${socket.localPort}")

        // The loop ends when stop() clears running or closes the socket. Closing makes the
        // blocking receive throw, and that error is not logged once running is false.
        while (running && !socket.isClosed) {
            try {
                // The same buffer is reused for every receive. Packets longer than 128 bytes are
                // truncated to 128.
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                handleTimingPacket(packet, socket)

            } catch (e: Exception) {
                if (running) {
                    Log.w(TAG, "Timing listener error: ${e.message}")
                }
            }
        }

        Log.d(TAG, "Timing listener stopped")
    }

    /**
     * Handles a single server timing request packet (type 82).
     *
     * Server timing request:
     *   byte 0-1: Header (type 0x52)
     *   byte 2-3: Sequence number
     *   byte 24-31: Server send timestamp
     *
     * Client timing response (32 bytes):
     *   byte 0-1: Header (0x80, type 0x53)
     *   byte 2-3: Same sequence number
     *   byte 4-7: Zero
     *   byte 8-15: Echo of request bytes 24-31 (zero if the request is shorter than 32 bytes)
     *   byte 16-23: Reference timestamp T2 (client receive time)
     *   byte 24-31: Reference timestamp T3 (client send time)
     */
    private fun handleTimingPacket(packet: DatagramPacket, socket: DatagramSocket) {
        val data = packet.data
        // The top bit of byte 1 is the marker, so it is masked off before the type is compared.
        // 0xD2 and 0x52 are both type 82.
        val type = data[1].toInt() and 0x7F

        if (type != TIMING_REQUEST_TYPE) {
            Log.d(TAG, "Timing: ignoring packet type 0x${((data[1].toInt()) and 0xFF).toString(16)}")
            return
        }

        timingRequests++
        if (timingRequests <= 3 || timingRequests % 100 == 0L) {
            Log.d(TAG, "Timing request #$timingRequests from ${packet.address}:${packet.port}")
        }

        // T2: Current time (when we received the request)
        val t2 = currentNtpTime()

        // Build timing response
        val response = ByteBuffer.allocate(32)
        response.order(ByteOrder.BIG_ENDIAN)
        response.put(0x80.toByte())                          // Version/flags
        response.put(0xd3.toByte())                          // Type 0x53 | 0x80 (marker)
        response.put(data[2])                                 // Sequence number (echo)
        response.put(data[3])
        response.putInt(0)                                    // Padding
        // Echo the request's send timestamp (bytes 24-31)
        if (packet.length >= 32) {
            System.arraycopy(data, 24, response.array(), 8, 8)
            // The arraycopy writes straight into the backing array without moving the buffer
            // position. Position 16 is set by hand so T2 lands at bytes 16-23.
            response.position(16)
        } else {
            response.putLong(0L)
        }
        // T2: receive time
        response.putNtp(t2)
        // T3: send time
        response.putNtp(currentNtpTime())

        val responseData = response.array()
        val reply = DatagramPacket(
            responseData, responseData.size,
            packet.address, packet.port
        )
        socket.send(reply)
    }

    /**
     * Starts the control listener thread.
     *
     * The control thread receives retransmit requests from the server and
     * resends the requested RTP audio packets.
     */
    private fun startControlThread() {
        controlThread = Thread({
            runControlLoop()
        }, "RTP-Control").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Control listener loop — receives server control requests.
     *
     * Handles two packet types:
     *   0x55 (85): Retransmit request — resend cached RTP packets
     *   0x54 (84): Sync info from server — informational only
     */
    private fun runControlLoop() {
        val socket = controlSocket ?: return
        val buf = ByteArray(128)

        Log.d(TAG, "Control listener started on port ${socket.localPort}")

        while (running && !socket.isClosed) {
            try {
                val packet = DatagramPacket(buf, buf.size)
                socket.receive(packet)
                handleControlPacket(packet, socket)

            } catch (e: Exception) {
                if (running) {
                    Log.w(TAG, "Control listener error: ${e.message}")
                }
            }
        }

        Log.d(TAG, "Control listener stopped")
    }

    /**
     * Handles a single server control request.
     */
    private fun handleControlPacket(packet: DatagramPacket, socket: DatagramSocket) {
        val data = packet.data
        // Packets shorter than 4 bytes are dropped before they are counted.
        if (packet.length < 4) return

        controlPackets++

        val type = data[1].toInt() and 0x7F

        // Log the raw packet for diagnostics
        if (controlPackets <= 3 || controlPackets % 100 == 0L) {
            Log.d(TAG, "Control packet #$controlPackets from ${packet.address}:${packet.port} " +
                "(${packet.length} bytes)")
        }

        when (type) {
            CONTROL_RETRANSMIT_TYPE -> handleRetransmitRequest(data, packet.length, socket, packet.address, packet.port)
            CONTROL_SYNC_TYPE -> handleSyncPacket(data, packet.length)
            else -> Log.d(TAG, "Control: unknown type 0x${((data[1].toInt()) and 0xFF).toString(16)}")
        }
    }

    /**
     * Handles a retransmit request from the server.
     *
     * Server retransmit request (at least 8 bytes):
     *   byte 4-5: First missing sequence number (big-endian)
     *   byte 6-7: Packet count (big-endian)
     *
     * For each missing sequence number we look up the cached RTP packet
     * and resend it to the server's audio port.
     */
    private fun handleRetransmitRequest(
        data: ByteArray,
        length: Int,
        socket: DatagramSocket,
        address: InetAddress,
        port: Int
    ) {
        // A request shorter than 8 bytes lacks the sequence number and count fields and is
        // ignored.
        if (length < 8) return  // Too short to parse

        // Extract missing sequence number at bytes 4-5 (big-endian)
        val buf = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN)
        val missingSeq = buf.getShort(4).toInt() and 0xFFFF

        // Extract count at bytes 6-7
        val count = buf.getShort(6).toInt() and 0xFFFF

        retransmitRequests++

        if (retransmitRequests <= 5 || retransmitRequests % 200 == 0L) {
            Log.d(TAG, "Retransmit request #$retransmitRequests: " +
                "seq=$missingSeq count=$count (sent so far: $retransmitsSent)")
        }

        // Resend the requested packets from cache
        val sock = audioSocket ?: return
        val target = targetAddress ?: return
        for (i in 0 until count) {
            // The mask handles a request that crosses the 16-bit wrap. For example, missingSeq
            // 65535 with count 2 asks for 65535 and then 0.
            val targetSeq = (missingSeq + i) and 0xFFFF
            val cachedPacket: ByteArray?
            val cachedSeq: Int

            synchronized(lock) {
                // The slot can hold a newer packet that is exactly 1024 sequence numbers later.
                // The stored sequence number is compared so a stale request never resends the
                // wrong audio.
                val index = targetSeq % CACHE_SIZE
                cachedSeq = cacheSeqs[index]
                cachedPacket = if (cachedSeq == targetSeq) packetCache[index] else null
            }

            if (cachedPacket != null) {
                try {
                    val sendPacket = DatagramPacket(
                        cachedPacket, cachedPacket.size, target, audioPort
                    )
                    sock.send(sendPacket)
                    retransmitsSent++
                } catch (e: Exception) {
                    Log.w(TAG, "Retransmit send failed for seq=$targetSeq: ${e.message}")
                }
            }
        }
    }

    /**
     * Handles a sync info packet from the server.
     * These are informational — the server's clock offset.
     */
    private fun handleSyncPacket(data: ByteArray, length: Int) {
        // Sync packets shorter than 20 bytes cannot hold all the fields that are read here.
        if (length < 20) return
        val buf = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN)

        val rtpTime = buf.getInt(4)
        val nextRtp = buf.getInt(16)
        val seconds = buf.getInt(8)
        val fraction = buf.getInt(12)

        Log.d(TAG, "Sync: rtpNow=$rtpTime rtpNext=$nextRtp ntp=$seconds.$fraction")
    }

    /**
     * Sets the server's address and ports.
     *
     * @param host The server's IP address
     * @param audio The server's audio port (where we send RTP packets)
     * @param control The server's control port (where we send sync packets)
     * @param timing The server's timing port
     */
    fun setTarget(host: String, audio: Int, control: Int = 0, timing: Int = 0) {
        targetAddress = InetAddress.getByName(host)
        audioPort = audio
        controlPort = control
        timingPort = timing
        Log.d(TAG, "Target set to $host:$audio (control=$control, timing=$timing)")
    }

    /**
     * Sends an audio frame as an RTP packet over UDP.
     *
     * @param audioFrame Raw audio bytes.
     */
    suspend fun sendAudio(audioFrame: ByteArray) {
        // Sending runs on the caller's thread only when the thread policy is enabled and the
        // caller is off the main looper. In every other case the send moves to the IO dispatcher,
        // so a main-thread caller never does socket I/O directly.
        val sendOnCallerThread = ThreadPolicy.isEnabled() &&
            Looper.myLooper() != Looper.getMainLooper()
        if (sendOnCallerThread) {
            sendAudioPacket(audioFrame)
        } else {
            withContext(Dispatchers.IO) {
                sendAudioPacket(audioFrame)
            }
        }
    }

    /**
     * Internal: sends one RTP audio packet and handles sync + caching.
     */
    private fun sendAudioPacket(audioFrame: ByteArray) {
        val socket = audioSocket ?: return
        val target = targetAddress ?: return

        if (!paused) {
            // Send sync on first packet, then re-sync every resyncInterval packets.
            if (!syncSent || packetsSinceSync >= resyncInterval) {
                // Only the first sync after syncSent was cleared sets the extension flag, which
                // makes header byte 0x90 instead of 0x80.
                sendSyncPacket(extension = !syncSent)
                syncSent = true
                packetsSinceSync = 0
            }
        }

        // Build RTP packet and cache it
        val packet = buildRtpPacket(audioFrame)

        // Cache the packet for possible retransmission
        val cacheIndex = seq % CACHE_SIZE
        // The lock is shared with the control thread, which reads the same slot. The packet and
        // its sequence number are written together so a reader never pairs one packet with another
        // packet's number.
        synchronized(lock) {
            packetCache[cacheIndex] = packet
            cacheSeqs[cacheIndex] = seq
        }

        val datagram = DatagramPacket(packet, packet.size, target, audioPort)
        socket.send(datagram)
        audioPackets++

        if (audioPackets <= 3 || audioPackets % 500 == 0L) {
            Log.d(TAG, "Audio packet #$audioPackets: seq=$seq ts=$timestamp " +
                "${packet.size}B → ${target.hostAddress}:$audioPort " +
                "(timing_reqs=$timingRequests, ctrl_pkts=$controlPackets, retransmit_reqs=$retransmitRequests)")
        }

        // The sequence number is advanced only after the packet has been built and cached with the
        // current value.
        seq = (seq + 1) and 0xFFFF
        // Each packet advances the RTP clock by 352 samples. At 44100 Hz that is about 8 ms of
        // audio per packet.
        timestamp += SAMPLES_PER_PACKET
        packetsSinceSync++
    }

    /**
     * Sends a sync info packet to the server's control port.
     *
     * Sync packet without a clock source (20 bytes):
     *   byte 0-1: Header (0x80 or 0x90, type 0x54)
     *   byte 2-3: Sequence (7)
     *   byte 4-7: Current RTP timestamp minus latency and playback delay
     *   byte 8-15: Current NTP time
     *   byte 16-19: Current RTP timestamp
     *
     * @param extension true for the first sync (header byte 0x90 instead of 0x80)
     */
    private fun sendSyncPacket(extension: Boolean) {
        val socket = controlSocket ?: return
        val target = targetAddress ?: return
        
        // Sync packets go to the SERVER's control port,
        // not our local control socket port.
        if (controlPort <= 0) {
            Log.w(TAG, "No server control port — cannot send sync")
            return
        }

        val rtpNow = timestamp
        val buffer: ByteBuffer
        val nowWithoutLatency: Int
        val ntp: Long = clockSource?.invoke() ?: 0L
        // A clock source that is missing or returns zero or less selects the 20-byte local-NTP
        // packet instead of the 28-byte one.
        if (ntp > 0) {
            // Clock source available: include its time and the sync reference
            //
            // Sync packet format (28 bytes):
            //   byte 0-1:   header (0x80|ext, payload type 0x57)
            //   byte 2-3:   sequence number (6)
            //   byte 4-7:   current RTP time minus latency
            //   byte 8-15:  clock source time
            //   byte 16-19: current RTP time
            //   byte 20-27: sync reference
            buffer = ByteBuffer.allocate(28).order(ByteOrder.BIG_ENDIAN)
            buffer.put((if (extension) 0x90.toByte() else 0x80.toByte()))
            buffer.put(0xD7.toByte())   // 215 = 0x80 | 87
            buffer.putShort(0x0006.toShort())
            // The latency and the playback delay are both subtracted. With a 100 ms delay that is
            // 66150 + 4410 samples. Both paths send the same value in bytes 4-7.
            nowWithoutLatency = rtpNow - LATENCY_SAMPLES - delaySamples
            buffer.putInt(nowWithoutLatency)                     // 4-7: rtpNow - latency
            buffer.putLong(ntp)                                  // 8-15: clock source time
            buffer.putInt(rtpNow)                                // 16-19: nextWithoutLatency
            buffer.putLong(syncReference)                        // 20-27: sync reference
        } else {
            // Fallback: type 0x54 with the local NTP time
            buffer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN)
            buffer.put((if (extension) 0x90.toByte() else 0x80.toByte()))
            buffer.put(0xD4.toByte())
            buffer.putShort(0x0007.toShort())
            nowWithoutLatency = rtpNow - LATENCY_SAMPLES - delaySamples
            buffer.putInt(nowWithoutLatency)
            buffer.putNtp(currentNtpTime())
            buffer.putInt(rtpNow)
        }

        val data = buffer.array()
        val datagram = DatagramPacket(data, data.size, target, controlPort)
        socket.send(datagram)

        if (extension || packetsSinceSync == 0) {
            Log.d(TAG, "Sync sent (first=$extension) rtp=$rtpNow nowWithoutLatency=${rtpNow - LATENCY_SAMPLES} → ${target.hostAddress}:$controlPort")
        }
    }

    /**
     * Builds a complete RTP audio packet.
     *
     * Packet format:
     *   [12-byte RTP header] + [encrypted payload] + [8-byte nonce suffix]
     *
     * Encryption (ChaCha20-Poly1305):
     *   Nonce:  12 bytes = [4 zero bytes] + [8-byte little-endian counter]
     *   AAD:    bytes 4-11 of the RTP header (timestamp + ssrc)
     *   PT:     raw audio frame
     *   CT+Tag: ChaCha20-Poly1305 ciphertext + auth tag
     *
     * After the encrypted payload, the last 8 bytes contain the nonce suffix
     * (the little-endian counter bytes) so the server can reconstruct the
     * full 12-byte nonce: 4 zero bytes + these 8 bytes.
     *
     * If no encryption key is set, the frame is sent in plaintext.
     */
    private fun buildRtpPacket(audioFrame: ByteArray): ByteArray {
        val key = encryptionKey

        // Build the 12-byte RTP header
        val header = ByteBuffer.allocate(HEADER_LENGTH)
        header.order(ByteOrder.BIG_ENDIAN)
        // The marker bit is set only on the first packet after open(). byte1() clears
        // markerPending as a side effect, so it is called exactly once per packet.
        header.put(byte0())
        header.put(byte1())
        header.putShort(seq.toShort())
        header.putInt(timestamp)
        header.putInt(ssrc)
        val headerBytes = header.array()

        // Without a key the packet has no nonce trailer and the counter does not advance.
        if (key == null) {
            // Non-encrypted mode: just RTP header + audio
            val packet = ByteArray(HEADER_LENGTH + audioFrame.size)
            System.arraycopy(headerBytes, 0, packet, 0, HEADER_LENGTH)
            System.arraycopy(audioFrame, 0, packet, HEADER_LENGTH, audioFrame.size)
            return packet
        }

        // ── Encrypted mode ──

        // AAD = RTP header bytes 4-11 (timestamp + ssrc)
        val aad = headerBytes.copyOfRange(4, 12)

        // Build 12-byte nonce: [4 zero bytes] + [8-byte LE counter]
        val counterBuf = ByteArray(8)
        for (i in 0 until 8) {
            counterBuf[i] = ((nonceCounter ushr (8 * i)) and 0xFF).toByte()
        }
        val nonce = ByteArray(12)
        System.arraycopy(counterBuf, 0, nonce, 4, 8)

        // Encrypt the frame with ChaCha20-Poly1305
        val encrypted = AeadCrypto.encrypt(key, nonce, aad, audioFrame)

        // Build final packet: header + encrypted + 8-byte nonce suffix
        val packetSize = HEADER_LENGTH + encrypted.size + 8
        val packet = ByteArray(packetSize)
        System.arraycopy(headerBytes, 0, packet, 0, HEADER_LENGTH)
        System.arraycopy(encrypted, 0, packet, HEADER_LENGTH, encrypted.size)
        // Append 8-byte nonce suffix so server can reconstruct full 12-byte nonce
        System.arraycopy(counterBuf, 0, packet, HEADER_LENGTH + encrypted.size, 8)

        // Increment nonce counter for next packet
        nonceCounter++

        if (audioPackets < 3) {
            Log.d(TAG, "Encrypted RTP: ${packetSize}B total (header=$HEADER_LENGTH, enc+tag=${encrypted.size}, nonce=8)")
        }

        return packet
    }

    // Header byte helpers
    private fun byte0() = 0x80.toByte() // V=2, P=0, X=0, CC=0
    // Marker bit is set on the first packet only
    private fun byte1() = (0x00 or PAYLOAD_TYPE or (if (markerPending) {
        markerPending = false
        0x80
    } else {
        0x00
    })).toByte()

    /**
     * Returns the current time as an NTP timestamp (64-bit).
     * NTP = seconds since 1900 + fractional seconds.
     */
    private fun currentNtpTime(): Long {
        val now = System.currentTimeMillis()
        val seconds = (now / 1000) + NTP_EPOCH_OFFSET
        // The milliseconds are scaled to a 32-bit binary fraction. For example, 500 ms gives 500 *
        // 2^32 / 1000 = 0x80000000.
        val fraction = ((now % 1000) * 0x100000000L) / 1000
        return (seconds shl 32) or fraction
    }

    /** Helper to write an NTP timestamp to a ByteBuffer. */
    private fun ByteBuffer.putNtp(ntp: Long) {
        // The seconds go in the upper 32 bits, written first in big-endian order, and the fraction
        // goes in the lower 32 bits.
        putInt((ntp ushr 32).toInt())
        putInt((ntp and 0xFFFFFFFFL).toInt())
    }

    /**
     * Stops all streams and closes sockets.
     */
    fun stop() {
        // running is cleared before the sockets close, so the listener threads treat the resulting
        // receive errors as a normal shutdown.
        running = false
        val wasBuffered = buffered
        timingThread?.interrupt()
        controlThread?.interrupt()
        // Buffered TCP shutdown
        runCatching { tcpStream?.close() }
        runCatching { tcpSocket?.close() }
        tcpStream = null
        tcpSocket = null
        buffered = false
        bufferedSeq = 0
        audioSocket?.close()
        controlSocket?.close()
        timingSocket?.close()
        timingThread = null
        controlThread = null
        audioSocket = null
        controlSocket = null
        timingSocket = null
        // Dropping the key means the next session sends plaintext until a new key is set.
        encryptionKey = null
        nonceCounter = 0L
        // Clear cache
        for (i in packetCache.indices) {
            packetCache[i] = null
        }
        Log.d(TAG, "Closed RTP streams (audio_sent=$audioPackets, buffered=$wasBuffered, timing_reqs=$timingRequests, ctrl_pkts=$controlPackets, retransmit: requested=$retransmitRequests sent=$retransmitsSent)")
    }
}
