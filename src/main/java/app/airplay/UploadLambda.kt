package app.airplay

/**
 * Sends [data] for [target] through one of the runner's two senders, chosen by
 * the target; calls [onFailure] when the send is refused.
 */
private data class UploadLambda(
        val target: AutoSyncRunner.Target,
        val runner: AutoSyncRunner,
        val data: ByteArray
) {
    suspend fun invokeWith(onProgress: (Long) -> Unit, onFailure: () -> Unit) {
        // The runner's chosen sender gets onFailure too, so a refusal it reports itself and a
        // false return can both call it.
        val sent = if (target.usesPrimarySender) {
            runner.primarySender.send(target.endpoint, data, onProgress, onFailure)
        } else {
            runner.secondarySender.send(target.endpoint, data, onProgress, onFailure)
        }
        if (!sent) onFailure()
    }
}
