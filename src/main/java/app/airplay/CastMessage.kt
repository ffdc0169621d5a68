/*
 * Converts Cast channel messages between this data class and protobuf wire bytes. serialize writes
 * fields 1 to 7 in order, using varint tags and length prefixes. parse walks the input tag by tag,
 * keeping only the string and bytes fields it knows and skipping the rest. Both directions share
 * the companion's varint helpers. Absent string fields parse to empty strings and absent payloads
 * to null.
 */
package app.airplay

import java.io.ByteArrayOutputStream

/**
 * Parser and builder for Cast CastMessage protobuf.
 *
 * Wire format:
 *   field 1 (varint) protocol_version — always 0
 *   field 2 (string) source_id
 *   field 3 (string) destination_id
 *   field 4 (string) namespace
 *   field 5 (varint) payload_type — 0=string, 1=binary
 *   field 6 (string) payload_utf8
 *   field 7 (bytes)  payload_binary
 */
data class CastMessage(
    val sourceId: String,
    val destinationId: String,
    val namespace: String,
    val payloadUtf8: String? = null,
    val payloadBinary: ByteArray? = null,
) {
    companion object {
        const val NAMESPACE_CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        const val NAMESPACE_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        const val NAMESPACE_RECEIVER = "urn:x-cast:com.google.cast.receiver"
        const val NAMESPACE_MEDIA = "urn:x-cast:com.google.cast.media"
        const val DEFAULT_APP_ID = "CC1AD845"

        /**
         * These are the protobuf wire-type codes carried in the low three bits of every tag.
         */
        private const val WIRE_VARINT = 0
        private const val WIRE_FIXED64 = 1
        private const val WIRE_LENGTH_DELIMITED = 2
        private const val WIRE_FIXED32 = 5

        /**
         * If a field number repeats in the input, the last occurrence wins; length-delimited
         * fields with other numbers are read past and dropped.
         */
        fun parse(data: ByteArray): CastMessage {
            var sourceId = ""
            var destinationId = ""
            var namespace = ""
            var payloadUtf8: String? = null
            var payloadBinary: ByteArray? = null

            var pos = 0
            while (pos < data.size) {
                val tag = readVarint(data, pos)
                pos = tag.nextPos
                // A tag packs the field number above three wire-type bits; for example, tag 0x22
                // (34) gives field 34 >> 3 = 4 and wire type 34 and 7 = 2.
                val fieldNumber = (tag.value ushr 3).toInt()
                val wireType = (tag.value and 7).toInt()

                // Any wire type not listed, such as the group types 3 and 4, ends parsing, and the
                // fields read so far are returned.
                when (wireType) {
                    WIRE_VARINT -> {
                        val v = readVarint(data, pos)
                        pos = v.nextPos
                    }
                    // Fixed-width values are skipped by count alone; if that moves pos to or
                    // beyond data.size, the loop simply ends.
                    WIRE_FIXED64 -> pos += 8
                    WIRE_FIXED32 -> pos += 4
                    WIRE_LENGTH_DELIMITED -> {
                        val len = readVarint(data, pos)
                        pos = len.nextPos
                        // The declared length is clamped to the bytes that remain, so a truncated
                        // field yields only what is left; for example, length 10 with 4 bytes left
                        // copies 4.
                        val end = pos + len.value.coerceIn(0L, (data.size - pos).toLong()).toInt()
                        val field = data.copyOfRange(pos, end)
                        when (fieldNumber) {
                            2 -> sourceId = String(field, Charsets.UTF_8)
                            3 -> destinationId = String(field, Charsets.UTF_8)
                            4 -> namespace = String(field, Charsets.UTF_8)
                            6 -> payloadUtf8 = String(field, Charsets.UTF_8)
                            7 -> payloadBinary = field
                        }
                        pos = end
                    }
                    else -> break
                }
            }

            return CastMessage(sourceId, destinationId, namespace, payloadUtf8, payloadBinary)
        }

        private data class VarintResult(val value: Long, val nextPos: Int)

        /**
         * Reads 7-bit groups lowest first until a byte with its high bit clear; for example, 0xAC
         * 0x02 gives 44 + 2 × 128 = 300. If the data ends mid-varint, the bits so far are returned
         * with nextPos equal to data.size.
         */
        private fun readVarint(data: ByteArray, start: Int): VarintResult {
            var value = 0L
            var shift = 0
            var pos = start

            while (pos < data.size) {
                val b = data[pos].toInt() and 0xFF
                value = value or ((b and 0x7F).toLong() shl shift)
                pos++
                if (b and 0x80 == 0) break
                shift += 7
            }

            return VarintResult(value, pos)
        }

        private fun ByteArrayOutputStream.writeTag(field: Int, wireType: Int) {
            // For example, field 2 with wire type 2 gives (2 << 3) or 2 = 0x12.
            writeVarint(((field shl 3) or wireType).toLong())
        }

        private fun ByteArrayOutputStream.writeVarint(v: Long) {
            var value = v
            // Emits one byte with the continuation bit per 7-bit group while higher bits remain;
            // ushr shifts in zeros, so a negative value takes ten bytes.
            while (value and 0x7FL.inv() != 0L) {
                write(((value and 0x7F) or 0x80).toInt())
                value = value ushr 7
            }
            write(value.toInt())
        }

        // Length-prefixed bytes
        private fun ByteArrayOutputStream.writeLengthPrefixed(bytes: ByteArray) {
            writeVarint(bytes.size.toLong())
            write(bytes)
        }
    }

    /**
     * Fields 1 to 5 are always written, even for empty strings; fields 6 and 7 are written only
     * when non-null.
     */
    fun serialize(): ByteArray {
        val out = ByteArrayOutputStream(256)

        // field 1: protocol_version = 0 (varint)
        out.writeTag(1, WIRE_VARINT)
        out.writeVarint(0)

        // field 2: source_id (string)
        out.writeTag(2, WIRE_LENGTH_DELIMITED)
        out.writeLengthPrefixed(sourceId.toByteArray(Charsets.UTF_8))

        // field 3: destination_id (string)
        out.writeTag(3, WIRE_LENGTH_DELIMITED)
        out.writeLengthPrefixed(destinationId.toByteArray(Charsets.UTF_8))

        // field 4: namespace (string)
        out.writeTag(4, WIRE_LENGTH_DELIMITED)
        out.writeLengthPrefixed(namespace.toByteArray(Charsets.UTF_8))

        // field 5: payload_type (varint) — 0=string, 1=binary
        out.writeTag(5, WIRE_VARINT)
        // The type is 1 whenever a binary payload exists, even if a UTF-8 payload is written too.
        out.writeVarint(if (payloadBinary != null) 1 else 0)

        // field 6: payload_utf8 (string) — if present
        if (payloadUtf8 != null) {
            out.writeTag(6, WIRE_LENGTH_DELIMITED)
            out.writeLengthPrefixed(payloadUtf8.toByteArray(Charsets.UTF_8))
        }

        // field 7: payload_binary (bytes) — if present
        if (payloadBinary != null) {
            out.writeTag(7, WIRE_LENGTH_DELIMITED)
            out.writeLengthPrefixed(payloadBinary)
        }

        return out.toByteArray()
    }
}
