package app.airplay

internal object AlacPacketEncoder : PacketEncoder2 {
    override val frameSize: Int = 352

    /**
     * Input must hold exactly one frame of PCM; each call yields one packet.
     */
    override fun encode(pcm: ByteArray): List<ByteArray> = listOf(AlacEncoder2.encode(pcm))

    override fun flush() {
        // No-op for fixed-frame ALAC encoder.
    }
}
