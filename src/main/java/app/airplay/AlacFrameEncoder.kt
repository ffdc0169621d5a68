/*
 * Wraps one frame of 16-bit stereo PCM as an uncompressed ALAC packet. encode writes a short
 * element header, then each sample as 16 bits through a private bit writer that packs
 * most-significant bit first, then an end tag. It returns only the bytes actually written. The bit
 * writer works on a new buffer made for each call.
 */
package app.airplay

internal object AlacFrameEncoder {
    const val FRAME_SAMPLES = 352
    const val CHANNELS = 2
    /**
     * 352 samples × 2 channels × 2 bytes gives 1408 input bytes per frame.
     */
    const val PACKET_SIZE = FRAME_SAMPLES * CHANNELS * 2

    /**
     * The header is 55 bits, the 704 samples take 11264 bits and the end tag 3 bits, so 11322 bits
     * round up to 1416 bytes, which fits here.
     */
    private const val BUFFER_SIZE = 1424

    fun encode(input: ByteArray): ByteArray {
        val out = ByteArray(BUFFER_SIZE)
        val writer = BitWriter(out)

        writer.writeBits(1, 3)      // ELEMENT_TYPE_CPE
        writer.writeBits(0, 4)      // element tag
        writer.writeBits(0, 12)     // unknown
        writer.writeBits(1, 1)      // has sample count
        writer.writeBits(0, 2)      // unused header bytes
        writer.writeBits(1, 1)      // not compressed
        writer.writeBits(FRAME_SAMPLES, 32)

        // Stereo interleaved 16-bit samples, little-endian bytes -> 16-bit values.
        var offset = 0
        // Reads exactly PACKET_SIZE bytes, so shorter input throws an index exception and extra
        // input is ignored.
        repeat(FRAME_SAMPLES * CHANNELS) {
            val lo = input[offset].toInt() and 0xFF
            val hi = input[offset + 1].toInt() and 0xFF
            // The 55-bit header leaves 7 bits pending, so samples are not byte-aligned.
            writer.writeBits((lo or (hi shl 8)) and 0xFFFF, 16)
            offset += 2
        }

        writer.writeBits(7, 3)      // END_ELEMENT
        // Trims the buffer to the count from finish, which is 1416 for a full frame.
        return out.copyOf(writer.finish())
    }

    private class BitWriter(private val buffer: ByteArray) {
        private var position = 0
        private var currentByte = 0
        private var bitCount = 0

        /**
         * Fills currentByte from its high end and stores it whenever 8 bits are collected.
         */
        fun writeBits(value: Int, count: Int) {
            var remaining = count
            var v = value
            while (remaining > 0) {
                val space = 8 - bitCount
                if (remaining <= space) {
                    val mask = (1 shl remaining) - 1
                    currentByte = currentByte or ((v and mask) shl (space - remaining))
                    bitCount += remaining
                    if (bitCount == 8) {
                        buffer[position++] = currentByte.toByte()
                        currentByte = 0
                        bitCount = 0
                    }
                    return
                }

                // Example: with 3 bits free and 16 to write, the top 3 bits of v complete the
                // byte, and v keeps its low 13 bits for the next pass.
                val shift = remaining - space
                val mask = (1 shl space) - 1
                currentByte = currentByte or ((v ushr shift) and mask)
                buffer[position++] = currentByte.toByte()
                currentByte = 0
                bitCount = 0
                remaining = shift
                v = v and ((1 shl shift) - 1)
            }
        }

        /**
         * A partial last byte is stored with its unused low bits zero.
         */
        fun finish(): Int {
            if (bitCount > 0) {
                buffer[position++] = currentByte.toByte()
            }
            return position
        }
    }
}
