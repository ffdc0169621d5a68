package app.airplay

/** Where 16-bit little-endian PCM goes: a speaker group, a Cast session, or a stage before one. */
interface AudioSink {
    /**
     * Suspends until the sink has taken the chunk.
     */
    suspend fun write(pcm: ByteArray)

    /** Whether the sink pulls its audio itself instead of having it pushed. */
    fun pullsAudio(): Boolean = false
}
