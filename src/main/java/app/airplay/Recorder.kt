package app.airplay

/**
 * Audio recording abstracted behind an interface.
 *
 * `record` captures audio while `block` runs and returns what was captured.
 */
interface Recorder {
    /**
     * Implementations run block while capturing for durationMs.
     */
    suspend fun record(durationMs: Int, block: suspend () -> Unit): AudioChunk
}
