/*
 * Callback that forwards a new volume for this speaker's id to the controller.
 */
package net.ralvono.airaudio.app

internal class VolumeChangeAction(private val controller: AppController, private val s: Speaker) : ((Float) -> Unit) {
    override fun invoke(v: Float) = controller.setSpeakerVolume(s.id, v)
}
