package app.airplay

/** Sink that forwards writes to a replaceable delegate. */
class DelegatingSink(
    @Volatile var delegate: AudioSink,
) : AudioSink {
    /**
     * Each write reads the volatile delegate once, so a replacement takes effect on the next
     * write.
     */
    override suspend fun write(payload: ByteArray) = delegate.write(payload)
}
