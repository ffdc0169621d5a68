/*
 * Fields may cross byte boundaries, and bits are ORed into a zeroed buffer, so each bit position
 * should be written only once.
 */
package app.airplay

/** Packs successive bit fields MSB-first into a byte array. */
class BitWriter(capacity: Int) {
    private val buf = ByteArray(capacity)
    private var bitPos = 0

    fun writeBits(value: Int, numBits: Int) {
        var remaining = numBits
        while (remaining > 0) {
            val bytePos = bitPos ushr 3
            val bitOffset = bitPos and 7
            val bitsAvail = 8 - bitOffset
            val n = if (remaining < bitsAvail) remaining else bitsAvail
            val shift = remaining - n
            // E.g. writing the 3 bits 0b101 at bit offset 6 puts 10 in this byte's low bits and 1
            // in the next byte's top bit.
            val bits = ((value ushr shift) and ((1 shl n) - 1)) shl (bitsAvail - n)
            buf[bytePos] = (buf[bytePos].toInt() or bits).toByte()
            bitPos += n
            remaining -= n
        }
    }

    fun alignToByte() { bitPos = ((bitPos + 7) / 8) * 8 }

    fun toByteArray(): ByteArray = buf.copyOf((bitPos + 7) / 8)
}
