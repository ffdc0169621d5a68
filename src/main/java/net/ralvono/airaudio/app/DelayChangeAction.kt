/*
 * Callback that forwards a new sync delay for this speaker's id to the controller.
 */
package net.ralvono.airaudio.app

internal class DelayChangeAction(private val controller: AppController, private val s: Speaker) : ((Int) -> Unit) {
    override fun invoke(d: Int) = controller.setSpeakerDelay(s.id, d)
}
