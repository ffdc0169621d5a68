/*
 * Connects one speaker through either the Cast streamer or the AirPlay device connector, using its
 * stored volume (default 0.5) and delay (default 0). It then checks whether the speaker's host is
 * among the joined hosts. On success it marks the speaker as known and selected, saves the
 * last-used keys and clears the problem. On failure it reports a problem. The speaker id is always
 * removed from the connecting ids at the end.
 */
package net.ralvono.airaudio.app

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class ConnectJob(private val speaker: Speaker, private val controller: AppController, private val sessionCount: Int) {
    suspend fun connectDevice(scope: CoroutineScope) {
        try {
            if (speaker.hasCast) {
                val streamer = controller.streamer
                val cast = speaker.cast!!
                streamer.addDevice(cast, "", "", controller.volumes.value[speaker.id] ?: 0.5f, null)
                controller.streamer.setSpeakerDelay(speaker.host, controller.delays.value[speaker.id] ?: 0)
            } else {
                val connector = controller.deviceConnector
                val airPlay = speaker.airPlay!!
                connector.addSpeaker(airPlay, controller.volumes.value[speaker.id] ?: 0.5f, controller.delays.value[speaker.id] ?: 0, controller.speakerPassword(speaker))
            }
            // Joining is judged by reading the streamer's devices or the connector's connected ids
            // right after the add call returns, matched by host rather than by id.
            val joined = if (speaker.hasCast) controller.streamer.devices.value.contains(speaker.host) else controller.deviceConnector.connectedIdsFlow.value.contains(speaker.host)
            if (joined) {
                controller.getKnownSpeakers().value = controller.getKnownSpeakers().value + (speaker.id to speaker)
                controller.selectedIds.value = controller.selectedIds.value + speaker.id
                // Store the keys of all currently connected speakers.
                controller.getSettings().setLastUsed(controller.speakers.value.filter { controller.connectedIds.value.contains(it.id) }.map { it.key }.toSet())
                controller.clearProblem()
            } else if (controller.getSessionCount() == sessionCount) {
                var error: String? = null
                if (!speaker.hasCast) {
                    val lastError = controller.deviceConnector.lastErrorFlow.value
                    // The connector's last error is used only when it starts with this speaker's
                    // name, so another speaker's error isn't reported here.
                    if (lastError != null && lastError.startsWith(speaker.name)) error = lastError
                }
                Log.i("AppController", speaker.name + " didn't join (" + (error ?: "no error") + ")")
                if (error != null) controller.showProblemOf(error)
                else if (speaker.hasCast) {
                    controller.showConnectionProblem(speaker.name + " didn't accept the stream. It may be busy with another app — stop casting to it from other devices and try again.")
                } else controller.showConnectionProblem("Couldn't connect to " + speaker.name + ".")
            }
        } finally {
            // This runs in finally, so the id leaves the connecting set even when adding the
            // speaker throws.
            val connecting = controller.connectingIds
            connecting.value = connecting.value - speaker.id
        }
    }
}
