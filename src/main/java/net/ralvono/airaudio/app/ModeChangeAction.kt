/*
 * Callback that sends a chosen AirPlay mode for this speaker's id to the controller's
 * setSpeakerConnection.
 */
package net.ralvono.airaudio.app

import app.airplay.AirPlayMode

internal class ModeChangeAction(private val controller: AppController, private val s: Speaker) : ((AirPlayMode) -> Unit) {
    override fun invoke(m: AirPlayMode) = controller.setSpeakerConnection(s.id, m)
}
