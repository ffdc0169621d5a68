/*
 * Pitch-shifts and encodes each written buffer, advances the sample clock while the encoder is
 * ready, and sends every packet stamped with the clock's time.
 */
package app.airplay

internal class EncodingPacketHandler(
    private val pitchShifter: PitchShifter,
    private val encoder: PacketEncoder,
    private val clock: SampleClock,
    private val controller: CastStreamingController,
    private val deadlineMs: LongArray,
    private val session: CastStreamSession,
) : AudioSink {
        override suspend fun write(bytes: ByteArray) {
            // Exceptions from any step are caught and discarded.
            runCatching {
                val shifted = pitchShifter.process(bytes)
                val packets = encoder.encode(shifted)
                if (encoder.isReady) {
                    // Two bytes per sample per channel: 1920 stereo bytes give 480 frames.
                    val framesWritten = shifted.size / (2 * controller.deviceChannels)
                    clock.push(framesWritten, deadlineMs[0].toDouble())
                }
                for (packet in packets) {
                    session.sendFrame(packet, clock.currentTimeMs())
                }
            }
        }
}
