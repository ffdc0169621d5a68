package app.airplay

import android.util.Log

/**
 * Wraps PCM audio into ALAC packets for RAOP AirPlay streaming.
 *
 * Each packet holds:
 *  - one element header, with an explicit frame count when the packet is
 *    not [FRAMES_PER_PACKET] frames long
 *  - the raw interleaved 16-bit left/right samples
 *  - an end element, padded to a whole byte
 */
class AlacEncoder {
    companion object {
        private const val TAG = "AirPlayCodec"
        const val SAMPLE_RATE = 44100  // Sample rate in Hz
        const val CHANNELS = 2          // Stereo input
        const val BIT_DEPTH = 16        // Input PCM bit depth
        const val FRAMES_PER_PACKET = 352  // Default frames per packet
        const val BYTES_PER_FRAME = 4   // L/R, 16bpc
        const val BYTES_PER_PACKET = FRAMES_PER_PACKET * BYTES_PER_FRAME

        // Element types for ALAC stream format
        private const val ELEMENT_CPE = 1
        private const val ELEMENT_END = 7
    }

    private var running = false

    fun start() {
        running = true
        Log.d(TAG, "ALAC encoder started: ${SAMPLE_RATE}Hz, ${CHANNELS}ch, ${BIT_DEPTH}-bit, ${FRAMES_PER_PACKET} frames/packet")
    }

    /**
     * Encodes all whole frames of [pcm] into a single packet.
     * Returns an empty list while stopped or when [pcm] holds no whole frame.
     */
    fun encode(pcm: ByteArray): List<ByteArray> {
        // Callers get nothing back until start() has been called, and again after stop().
        if (!running) return emptyList()
        // Trailing bytes that don't fill a frame are dropped, e.g. 10 bytes give 2 frames and the
        // last 2 bytes are ignored.
        val frames = pcm.size / BYTES_PER_FRAME
        if (frames == 0) return emptyList()
        return listOf(encodePacket(pcm, frames))
    }

    fun stop() {
        running = false
        Log.d(TAG, "ALAC encoder stopped")
    }

    private fun encodePacket(pcm: ByteArray, frames: Int): ByteArray {
        // Build bitstream: element header | interleaved samples | ID_END
        val w = BitWriter(8 + frames * BYTES_PER_FRAME + 4)

        w.writeBits(ELEMENT_CPE, 3)        // element type
        w.writeBits(0, 4)
        w.writeBits(0, 12)
        // A frame count other than the default is written out explicitly
        if (frames != FRAMES_PER_PACKET) {
            // Flag value 9 here, against 1 in the else branch, marks that a 32-bit frame count
            // follows.
            w.writeBits(9, 4)
            w.writeBits(frames, 32)
        } else {
            w.writeBits(1, 4)
        }

        // Write all samples, left then right for each frame (interleaved)
        var pos = 0
        for (i in 0 until frames) {
            // The low byte is masked to stay unsigned, while the high byte keeps its sign, so l
            // holds the sign-extended little-endian sample.
            val l = (pcm[pos].toInt() and 0xFF) or (pcm[pos + 1].toInt() shl 8)
            pos += 2
            val r = (pcm[pos].toInt() and 0xFF) or (pcm[pos + 1].toInt() shl 8)
            pos += 2
            // Masking to 16 bits drops the sign extension before writing.
            w.writeBits(l and 0xFFFF, 16)
            w.writeBits(r and 0xFFFF, 16)
        }

        // ID_END
        w.writeBits(ELEMENT_END, 3)
        // Pads the last partial byte so the packet ends on a byte boundary.
        w.alignToByte()

        return w.toByteArray()
    }
}
