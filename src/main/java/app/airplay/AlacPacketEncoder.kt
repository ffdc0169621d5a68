/*
 * Adapts AlacFrameEncoder to FramedPacketEncoder so that each PCM frame becomes exactly one packet
 * and nothing is buffered.
 */
package app.airplay

internal object AlacPacketEncoder : FramedPacketEncoder {
    override val frameSize: Int = AlacFrameEncoder.FRAME_SAMPLES

    override fun encode(pcm: ByteArray): List<ByteArray> = listOf(AlacFrameEncoder.encode(pcm))

    override fun flush() {
        // No-op for fixed-frame ALAC encoder.
    }
}
