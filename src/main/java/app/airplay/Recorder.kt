package app.airplay

/**
 * Audio recording abstracted behind an interface.
 *
 * `record` captures audio while `block` runs and returns what was captured.
 */
interface Recorder {
    /**
     * Implementations capture from [source] while block runs and a little after; null when there
     * is no microphone to capture from.
     */
    suspend fun record(source: Int, block: suspend () -> Unit): AudioChunk?
}
