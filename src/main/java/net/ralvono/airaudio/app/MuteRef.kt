/*
 * Callback that passes the mute flag straight to the controller's setMutePc.
 */
package net.ralvono.airaudio.app

internal class MuteRef(private val controller: AppController) : ((Boolean) -> Unit) {
    override fun invoke(b: Boolean) = controller.setMutePc(b)
}
