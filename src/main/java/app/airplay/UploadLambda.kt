package app.airplay

/**
 * Sends the chirp [data] to [target] through one of the runner's two senders, chosen by the
 * target: the AirPlay group, or the Cast speakers; calls [onFailure] when the send is refused.
 */
internal data class UploadLambda(
        val target: AutoSyncRunner.Target,
        val runner: AutoSyncRunner,
        val data: ByteArray
) {
    suspend fun invokeWith(onProgress: (Long) -> Unit, onFailure: () -> Unit) {
        // The runner's chosen sender gets onFailure too, so a refusal it reports itself and a
        // false return can both call it.
        val sent = if (!target.isCast) {
            runner.session.armCalibrationChirp(target.host, data, onProgress, onFailure)
        } else {
            runner.pipeline.sendAudio(target.host, data, onProgress, onFailure)
        }
        if (!sent) onFailure()
    }
}
