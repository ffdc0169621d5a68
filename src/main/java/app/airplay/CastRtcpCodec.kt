package app.airplay

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stateless encoders and decoders for the Cast streaming RTP and
 * RTCP wire format.
 *
 * The RTCP decoders ([parseFeedback], [parseSenderReportTime],
 * [parseReceiverReport]) only look at the first `length` bytes of
 * the buffer they are given.
 */
object CastRtcpCodec {

    /**
     * Nineteen bytes: the 12-byte RTP header plus seven Cast bytes (flags, frame id, two 16-bit
     * fragment fields, frame id again).
     */
    const val HEADER_SIZE = 19
    const val PAYLOAD_TYPE_DEFAULT = 127
    const val MAX_PACKET_SIZE = 1472
    /**
     * A 1472-byte packet therefore carries at most 1453 payload bytes; larger frames must be split
     * into fragments by the caller.
     */
    val MAX_PAYLOAD_SIZE: Int get() = MAX_PACKET_SIZE - HEADER_SIZE

    private const val MARKER_BIT = 0x80
    private const val EXTENSION_FLAG = 0x40
    private const val SIGNAL_BIT = 0x80

    /**
     * Fields read from a Cast feedback message by [parseFeedback].
     */
    data class Feedback(
        val checkpointFrameId: Int,
        val lossFieldCount: Int,
        val playoutDelayMs: Int,
    )

    /**
     * Build one RTP packet carrying a Cast frame fragment.
     *
     * The header is exactly `HEADER_SIZE` bytes:
     *
     * - bytes 0-11: RTP header (version byte, marker bit and payload
     *   type, sequence number, RTP timestamp, SSRC).
     * - byte 12: flags, `0x40` always, plus `0x80` when
     *   [withFragmentHeaderExtension] is set.
     * - byte 13: low 8 bits of [frameId].
     * - bytes 14-15: [fragmentId]; bytes 16-17: [fragmentCount].
     * - byte 18: low 8 bits of [frameId] again.
     *
     * The payload follows at byte `HEADER_SIZE`.
     */
    fun buildRtpPacket(
        sequenceNumber: Int,
        rtpTimestamp: Long,
        ssrc: Long,
        frameId: Long,
        fragmentId: Int,
        fragmentCount: Int,
        payload: ByteArray,
        marker: Boolean,
        withFragmentHeaderExtension: Boolean = true,
    ): ByteArray {
        /**
         * The payload size is not checked against MAX_PAYLOAD_SIZE here, so the packet length is
         * HEADER_SIZE plus whatever the caller passes.
         */
        val packet = ByteArray(HEADER_SIZE + payload.size)
        packet[0] = (0x80).toByte()                  // V=2, no padding, no extension
        /**
         * The mask keeps the payload type in 7 bits so it cannot set the marker bit by accident.
         */
        packet[1] = (PAYLOAD_TYPE_DEFAULT and 0x7F).toByte()
        if (marker) {
            packet[1] = (packet[1].toInt() or MARKER_BIT).toByte()
        }
        writeUint16(packet, 2, sequenceNumber)
        /**
         * Only the low 32 bits fit the field; larger timestamps wrap, so 0x1_0000_0005 is sent as
         * 5.
         */
        writeUint32(packet, 4, rtpTimestamp and 0xFFFFFFFFL)
        writeUint32(packet, 8, ssrc and 0xFFFFFFFFL)
        // Cast flags byte; the high bit marks the fragment-header extension.
        packet[12] = EXTENSION_FLAG.toByte()
        if (withFragmentHeaderExtension) {
            packet[12] = (packet[12].toInt() or SIGNAL_BIT).toByte()
        }
        /**
         * Frame ids wrap every 256 frames on the wire, so 256 and 0 are encoded the same.
         */
        packet[13] = (frameId and 0xFFL).toByte()      // Cast strict 8-bit id
        /**
         * writeUint16 keeps only the low 16 bits, so fragment ids and counts above 65535 wrap.
         */
        writeUint16(packet, 14, fragmentId)
        writeUint16(packet, 16, fragmentCount)
        packet[18] = (frameId and 0xFFL).toByte()
        payload.copyInto(packet, HEADER_SIZE)
        return packet
    }

    /**
     * Encrypt [data] with AES-128 in CTR mode without padding.
     *
     * IV formula: the low 32 bits of [frameId] are written
     * big-endian into bytes 8-11 of a zeroed 16-byte block, which
     * is then XOR-ed with [ivMask].
     */
    fun encryptAesCtr(
        key: ByteArray,
        ivMask: ByteArray,
        frameId: Long,
        data: ByteArray,
    ): ByteArray {
        // AES-128 needs exactly 16 key bytes; a wrong size fails here rather than inside the
        // cipher.
        require(key.size == 16) { "Cast AES key must be 16 bytes, was ${key.size}" }
        require(ivMask.size == 16) { "Cast AES IV mask must be 16 bytes, was ${ivMask.size}" }

        val iv = ByteArray(16)
        // Bytes 0-7 and 12-15 stay zero before masking, so only bytes 8-11 vary with the frame.
        // For frameId 1 the block ends ...00 00 00 01 00 00 00 00 before the XOR.
        writeUint32(iv, 8, frameId and 0xFFFFFFFFL)
        for (i in iv.indices) {
            iv[i] = (iv[i].toInt() xor ivMask[i].toInt()).toByte()
        }

        // A new Cipher per call keeps this object stateless; CTR output has the same length as the
        // input, so no padding is added.
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            IvParameterSpec(iv),
        )
        return cipher.doFinal(data)
    }

    /**
     * Build a 28-byte RTCP SENDER REPORT (PT=200). The wall clock
     * is encoded as a 64-bit NTP timestamp (32 bits seconds +
     * 32 bits fraction).
     */
    fun buildSenderReport(
        ssrc: Long,
        rtpTimestamp: Long,
        packetCount: Long,
        octetCount: Long,
        wallClockTimeMs: Long = System.currentTimeMillis(),
    ): ByteArray {
        // Seconds since the NTP epoch, kept as a double so the fraction survives. 1500 ms gives
        // 2208988801.5.
        val sec = wallClockTimeMs / 1000.0 + NTP_EPOCH_OFFSET
        val ntpSec = sec.toLong()
        // For the 0.5 s fraction above this is 2147483648.
        val ntpFrac = ((sec - ntpSec) * 4294967296.0).toLong()      // scale to 32 bits

        val packet = ByteArray(28)
        packet[0] = (0x80).toByte()      // V=2, no padding, no extension
        packet[1] = (200).toByte()       // SR type
        // 28 bytes are 7 words, so the length field is 6.
        writeUint16(packet, 2, 6)        // length in 32-bit words minus 1
        writeUint32(packet, 4, ssrc)
        writeUint32(packet, 8, ntpSec)
        writeUint32(packet, 12, ntpFrac)
        writeUint32(packet, 16, rtpTimestamp)
        writeUint32(packet, 20, packetCount)
        writeUint32(packet, 24, octetCount)
        return packet
    }

    /**
     * Scan the buffer for the ASCII marker `CAST` and read the four
     * bytes that follow it:
     * ```
     * byte 0: checkpoint frame id (8 bits)
     * byte 1: loss field count (8 bits)
     * bytes 2-3: playout delay in ms (16 bits, big-endian)
     * ```
     * Returns null if no marker with all four bytes is present.
     */
    fun parseFeedback(bytes: ByteArray, length: Int = bytes.size): Feedback? {
        var i = 0
        // Requires the 4-byte marker plus its 4 data bytes, so a marker within 8 bytes of length
        // is ignored.
        while (i + 8 <= length) {
            if (bytes[i] == 'C'.code.toByte() && bytes[i + 1] == 'A'.code.toByte() &&
                bytes[i + 2] == 'S'.code.toByte() && bytes[i + 3] == 'T'.code.toByte()
            ) {
                val checkpoint = bytes[i + 4].toInt() and 0xFF
                val lossCount = bytes[i + 5].toInt() and 0xFF
                val delayMs = ((bytes[i + 6].toInt() and 0xFF) shl 8) or
                    (bytes[i + 7].toInt() and 0xFF)
                return Feedback(checkpoint, lossCount, delayMs)
            }
            // The scan advances one byte at a time, so the marker is found at any alignment,
            // including inside other RTCP data.
            i += 1
        }
        return null
    }

    /**
     * Walk a compound RTCP packet and return the 64-bit NTP
     * timestamp of the first type-4 report block inside an XR
     * packet (PT=207), converted to Unix time in milliseconds.
     *
     * Returns null if an RTCP block runs past [length] or no such
     * report block is found.
     */
    fun parseSenderReportTime(bytes: ByteArray, length: Int = bytes.size): Double? {
        var i = 0
        while (i + 8 <= length) {
            val pt = bytes[i + 1].toInt() and 0xFF
            val words = readUint16(bytes, i + 2)
            // The RTCP length field counts 32-bit words minus one, so words=6 spans 28 bytes.
            val blockEnd = i + 4 * (words + 1)
            // A truncated block ends the whole walk instead of reading past length.
            if (blockEnd > length) return null
            if (pt == 207) {   // XR: walk the report blocks after the SSRC
                // Skips the 4-byte header and the 4-byte sender SSRC.
                var j = i + 8
                while (j + 4 <= blockEnd) {
                    val item = bytes[j].toInt() and 0xFF
                    // Each XR block header is 4 bytes and its length field counts the content
                    // words that follow.
                    val next = j + 4 + 4 * readUint16(bytes, j + 2)   // block header + content words
                    // A block running past its enclosing RTCP packet stops this XR walk; later
                    // RTCP packets are still checked.
                    if (next > blockEnd) break
                    // Needs at least 12 bytes (header plus the 8-byte timestamp) before reading
                    // it.
                    if (item == 4 && next - j >= 2 + 10) {
                        // Block content is a 64-bit NTP timestamp.
                        val ntpSec = readUint32(bytes, j + 4)
                        val ntpFrac = readUint32(bytes, j + 8)
                        // Example: seconds 2208988801 and fraction 2147483648 give 1500.0 ms.
                        return (ntpSec - NTP_UNIX_OFFSET) * 1000.0 +
                            (ntpFrac * 1000.0) / 4294967296.0
                    }
                    j = next
                }
            }
            // Moves to the next packet of the compound; words of at least 0 always advance by 4 or
            // more, so the loop ends.
            i = blockEnd
        }
        return null
    }

    /**
     * Parse the first report block of the first RECEIVER REPORT
     * (PT=201) with a non-zero report count in a compound RTCP
     * packet. Offsets from the start of the RR:
     * ```
     *   bytes  0-3 : header
     *   bytes  4-7 : SSRC of sender
     *   bytes 8-11 : SSRC of source
     *   byte  12   : fraction lost (0-255)
     *   bytes13-15 : cumulative packets lost (24 bits, unsigned here)
     *   bytes16-19 : extended highest seq
     *   bytes20-23 : interarrival jitter
     *   bytes24-27 : last_sr (compressed NTP)
     *   bytes28-31 : delay since last sr
     * ```
     *
     * Returns null if an RTCP block runs past [length] or no RR
     * block is present.
     */
    fun parseReceiverReport(bytes: ByteArray, length: Int = bytes.size): ReceiverReport? {
        var i = 0
        while (i + 8 <= length) {
            // The low five bits of the first byte are the report count.
            val rc = bytes[i].toInt() and 0x1F
            val pt = bytes[i + 1].toInt() and 0xFF
            val words = readUint16(bytes, i + 2)
            val blockEnd = i + 4 * (words + 1)
            if (blockEnd > length) return null
            // 32 bytes cover the header, sender SSRC and one full report block.
            if (pt == 201 && rc >= 1 && i + 32 <= blockEnd) {
                val body = i + 8
                // body + 4 skips the 4-byte SSRC of source that starts the report block.
                val fractionLost = bytes[body + 4].toInt() and 0xFF
                // The 24-bit count is read unsigned, so a value the protocol treats as negative
                // appears as a large positive one.
                val cumulativeLost24 =
                    (bytes[body + 5].toInt() and 0xFF) shl 16 or
                        readUint16(bytes, body + 6)

                return ReceiverReport(
                    fractionLost = fractionLost,
                    cumulativeLost = cumulativeLost24,
                    jitter = readUint32(bytes, body + 12),
                    lastSenderReport = readUint32(bytes, body + 16),
                    delaySinceLastSenderReport = readUint32(bytes, body + 20),
                )
            }
            i = blockEnd
        }
        return null
    }

    /**
     * Fields of one RR report block, all read unsigned.
     */
    data class ReceiverReport(
        val fractionLost: Int,
        val cumulativeLost: Int,
        val jitter: Long,
        val lastSenderReport: Long,
        val delaySinceLastSenderReport: Long,
    )

    /**
     * Convert a wall-clock ms to compact 32-bit NTP (low 16 bits
     * of the seconds + high 16 bits of the fraction).
     */
    fun toCompactNtp(wallClockMs: Long): Long {
        val sec = wallClockMs / 1000.0 + NTP_EPOCH_OFFSET
        val ntpSec = sec.toLong()
        /**
         * For 1500 ms the fraction 0.5 becomes 0x8000 and the result is (ntpSec and 0xFFFF) shl 16
         * or 0x8000.
         */
        val ntpFrac = ((sec - ntpSec) * 65536.0).toLong() and 0xFFFF
        return ((ntpSec and 0xFFFF) shl 16) or ntpFrac
    }

    // ---- Big-endian helpers (write + unsigned-read) ----

    private fun readUint16(buf: ByteArray, off: Int): Int =
        ((buf[off].toInt() and 0xFF) shl 8) or (buf[off + 1].toInt() and 0xFF)

    /**
     * Unsigned 32-bit result as a Long, so values at and above 2^31 stay positive.
     */
    private fun readUint32(buf: ByteArray, off: Int): Long =
        (readUint16(buf, off).toLong() shl 16) or readUint16(buf, off + 2).toLong()

    /**
     * Only the low 16 bits of value are written.
     */
    private fun writeUint16(buf: ByteArray, off: Int, value: Int) {
        buf[off] = ((value ushr 8) and 0xFF).toByte()
        buf[off + 1] = (value and 0xFF).toByte()
    }

    /**
     * Only the low 32 bits of value are written.
     */
    private fun writeUint32(buf: ByteArray, off: Int, value: Long) {
        buf[off] = ((value ushr 24) and 0xFF).toByte()
        buf[off + 1] = ((value ushr 16) and 0xFF).toByte()
        buf[off + 2] = ((value ushr 8) and 0xFF).toByte()
        buf[off + 3] = (value and 0xFF).toByte()
    }

    // NTP epoch offset from 1900-01-01 to 1970-01-01 in seconds.
    private const val NTP_EPOCH_OFFSET = 2208988800.0

    /** The same NTP-to-Unix epoch offset as a whole number of seconds. */
    private const val NTP_UNIX_OFFSET: Long = 2208988800L
}
