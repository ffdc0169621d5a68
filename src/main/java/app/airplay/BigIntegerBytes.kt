/*
 * Converts BigIntegers to big-endian bytes without a leading sign byte, optionally left-padded
 * with zeros to a fixed width.
 */
package app.airplay

import java.math.BigInteger

internal object BigIntegerBytes {
    fun toUnsignedBytes(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        // toByteArray adds 0x00 when the top bit is set, so 255 gives [00, FF], which becomes
        // [FF].
        return if (bytes.isNotEmpty() && bytes[0] == 0.toByte() && bytes.size > 1) {
            bytes.copyOfRange(1, bytes.size)
        } else {
            bytes
        }
    }

    fun toFixedBytes(value: BigInteger, length: Int): ByteArray {
        val raw = toUnsignedBytes(value)
        // Values longer than length come back unshortened.
        if (raw.size >= length) return raw
        val out = ByteArray(length)
        System.arraycopy(raw, 0, out, length - raw.size, raw.size)
        return out
    }
}
