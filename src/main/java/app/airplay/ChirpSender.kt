package app.airplay

/**
 * Sends the chirp [data] to [target] through one of the runner's two senders, chosen by the
 * target: the AirPlay group, or the Cast speakers; calls [onChirpEnd] when the send is refused.
 */
internal data class ChirpSender(
        val target: AutoSyncRunner.Target,
        val runner: AutoSyncRunner,
        val data: ByteArray
) {
    suspend fun send(onChirpStart: (Long) -> Unit, onChirpEnd: () -> Unit) {
        // The runner's chosen sender gets onChirpEnd too, so a refusal it reports itself and a
        // false return can both call it.
        val sent = if (!target.isCast) {
            runner.session.armCalibrationChirp(target.host, data, onChirpStart, onChirpEnd)
        } else {
            runner.pipeline.sendAudio(target.host, data, onChirpStart, onChirpEnd)
        }
        // A false return still ends the chirp, so the caller's end handling runs even when nothing
        // was sent.
        if (!sent) onChirpEnd()
    }
}
