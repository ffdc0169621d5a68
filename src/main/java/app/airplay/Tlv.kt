/*
 * Converts between tag/value pairs and TLV8 bytes, where each item is one tag byte, one length
 * byte and up to 255 value bytes, and longer values span repeated items with the same tag.
 */
package app.airplay

import java.io.ByteArrayOutputStream

/** TLV8 encoding and decoding helpers. */
object Tlv {
    const val METHOD = 0x00
    const val IDENTIFIER = 0x01
    const val SALT = 0x02
    const val PUBLIC_KEY = 0x03
    const val PROOF = 0x04
    const val ENCRYPTED_DATA = 0x05
    const val STATE = 0x06
    const val ERROR = 0x07
    const val RETRY_DELAY = 0x08
    const val CERTIFICATE = 0x09
    const val SIGNATURE = 0x0A
    const val PERMISSIONS = 0x0B
    const val FLAGS = 0x13

    const val MAX_BYTE_VALUE = 0xFF

    const val FLAG_0 = 0x0000
    const val FLAG_1 = 0x0001
    const val FLAG_TRANSIENT = 0x0010

    fun encode(vararg pairs: Pair<Int, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        for ((tag, value) in pairs) {
            // An empty value still writes its tag, followed by length 0.
            if (value.isEmpty()) {
                out.write(tag)
                out.write(0)
            } else {
                var offset = 0
                while (offset < value.size) {
                    // For example, a 300-byte value becomes the tag, 255 and 255 bytes, then the
                    // tag, 45 and 45 bytes.
                    val chunkLen = minOf(255, value.size - offset)
                    out.write(tag)
                    out.write(chunkLen)
                    out.write(value, offset, chunkLen)
                    offset += chunkLen
                }
            }
        }
        return out.toByteArray()
    }

    /**
     * Decode TLV8. Chunks of the same tag are concatenated, whether adjacent or not.
     */
    fun decode(data: ByteArray): Map<Int, ByteArray> {
        val result = mutableMapOf<Int, ByteArrayOutputStream>()
        var i = 0
        var lastTag = -1
        // Each item needs two bytes for its tag and length, so a lone trailing byte is ignored.
        while (i + 1 < data.size) {
            val tag = data[i].toInt() and 0xFF
            val len = data[i + 1].toInt() and 0xFF
            i += 2

            // A length that runs past the end stops decoding, which drops that item and every item
            // after it.
            if (i + len > data.size) break

            // Both branches return the tag's existing stream when there is one, so chunks are
            // joined in input order.
            val target = if (tag == lastTag && tag in result) {
                result[tag]!!
            } else {
                result.getOrPut(tag) { ByteArrayOutputStream() }
            }

            target.write(data, i, len)
            i += len
            lastTag = tag
        }
        return result.mapValues { it.value.toByteArray() }
    }
}
